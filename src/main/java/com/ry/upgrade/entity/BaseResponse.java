package com.ry.upgrade.entity;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

//服务器返回的通用结果，data为JSON文本
public class BaseResponse {

	private String state;
	private String msg;
	private String data;

	public void setState(String state) {
		this.state = state;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setData(String data) {
		this.data = data;
	}

	public boolean isSuccess() {
		return Upgrade.RESULT_OK.equals(state);
	}

	/**
	 * 将data解析为实体对象，解析失败时返回默认值
	 */
	public <T> T getDataEntity(Class<T> clazz, T defaultValue) {
		try {
			T entity = new Gson().fromJson(data, clazz);
			return entity == null ? defaultValue : entity;
		} catch (JsonParseException e) {
			return defaultValue;
		}
	}

}
