/*
 * Turns the check-update JSON object into a BaseResponse, storing its status, msg and data members
 * as JSON text.
 */
package com.ry.upgrade.core.http;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.ry.upgrade.entity.BaseResponse;

import java.lang.reflect.Type;

public class BaseResponseDeserializer implements JsonDeserializer<BaseResponse> {

    @Override
    public BaseResponse deserialize(JsonElement json, Type typeOfT,
                                    JsonDeserializationContext context) throws JsonParseException {

        // A missing status or data member leaves null here, and the toString calls below then
        // throw NullPointerException. Only msg falls back to "".
        JsonElement state = json.getAsJsonObject().get("status");
        JsonElement msg = json.getAsJsonObject().get("msg");
        JsonElement data = json.getAsJsonObject().get("data");

        BaseResponse baseResponse = new BaseResponse();
        // JsonElement.toString gives JSON text, so a string member keeps its quotes. For example,
        // "status":"1" stores "\"1\"" while "status":1 stores "1", and an object under data is
        // stored as its full JSON.
        baseResponse.setData(data.toString());
        baseResponse.setMsg(msg == null ? "" : msg.toString());
        baseResponse.setState(state.toString());

        return baseResponse;
    }

}
