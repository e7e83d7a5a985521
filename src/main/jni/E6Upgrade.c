/*
 * E6Upgrade: applies a bsdiff 4 patch to the installed APK (UpgradeJni.applyPatchToOldApk).
 * A patch is a 32 byte header ("BSDIFF40", the lengths of the bzip2 ctrl and diff blocks,
 * the size of the new file, each a signed 8 byte little endian number), then the bzip2
 * blocks ctrl (triples: bytes to add from diff, bytes to copy from extra, seek in the old
 * file), diff and extra.
 * Returns 0 when the new file is written, otherwise one of the codes below.
 */
#include <jni.h>
#include <bzlib.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ERR_PATCH_READ 1
#define ERR_PATCH_HEADER 2
#define ERR_OLD_READ 3
#define ERR_PATCH_CORRUPT 4
#define ERR_NEW_WRITE 5
#define ERR_MEMORY 6

static long long offtin(const unsigned char *buf) {
	long long y = buf[7] & 0x7F;
	int i;
	for (i = 6; i >= 0; i--) {
		y = y * 256 + buf[i];
	}
	return (buf[7] & 0x80) ? -y : y;
}

static int read_file(const char *path, unsigned char **data, long long *size) {
	FILE *f = fopen(path, "rb");
	long length;
	if (f == NULL) {
		return -1;
	}
	if (fseek(f, 0, SEEK_END) != 0 || (length = ftell(f)) < 0 || fseek(f, 0, SEEK_SET) != 0
			|| (*data = malloc(length + 1)) == NULL) {
		fclose(f);
		return -1;
	}
	*size = length;
	if ((long) fread(*data, 1, length, f) != length) {
		free(*data);
		*data = NULL;
		fclose(f);
		return -1;
	}
	fclose(f);
	return 0;
}

static int open_block(bz_stream *stream, unsigned char *start, long long length) {
	memset(stream, 0, sizeof(*stream));
	if (BZ2_bzDecompressInit(stream, 0, 0) != BZ_OK) {
		return -1;
	}
	stream->next_in = (char *) start;
	stream->avail_in = (unsigned int) length;
	return 0;
}

/* Reads exactly length bytes out of a block; -1 when the block is short or broken. */
static int read_block(bz_stream *stream, unsigned char *out, long long length) {
	while (length > 0) {
		unsigned int chunk = length > 0x40000000 ? 0x40000000 : (unsigned int) length;
		unsigned int got;
		int ret;
		stream->next_out = (char *) out;
		stream->avail_out = chunk;
		ret = BZ2_bzDecompress(stream);
		got = chunk - stream->avail_out;
		out += got;
		length -= got;
		if (ret == BZ_STREAM_END) {
			return length == 0 ? 0 : -1;
		}
		if (ret != BZ_OK || (got == 0 && stream->avail_in == 0)) {
			return -1;
		}
	}
	return 0;
}

static int apply_blocks(bz_stream *blocks, const unsigned char *old_data, long long old_size,
		unsigned char *new_data, long long new_size) {
	long long new_pos = 0, old_pos = 0, i;
	unsigned char ctrl[24];
	while (new_pos < new_size) {
		long long add, copy;
		if (read_block(&blocks[0], ctrl, 24) != 0) {
			return -1;
		}
		add = offtin(ctrl);
		copy = offtin(ctrl + 8);
		if (add < 0 || copy < 0 || add > new_size - new_pos
				|| read_block(&blocks[1], new_data + new_pos, add) != 0) {
			return -1;
		}
		for (i = 0; i < add; i++) {
			if (old_pos + i >= 0 && old_pos + i < old_size) {
				new_data[new_pos + i] += old_data[old_pos + i];
			}
		}
		new_pos += add;
		old_pos += add;
		if (copy > new_size - new_pos || read_block(&blocks[2], new_data + new_pos, copy) != 0) {
			return -1;
		}
		new_pos += copy;
		old_pos += offtin(ctrl + 16);
	}
	return 0;
}

static int apply_patch(const char *old_path, const char *new_path, const char *patch_path) {
	unsigned char *patch = NULL, *old_data = NULL, *new_data = NULL;
	long long patch_size, old_size, ctrl_length, diff_length, new_size;
	bz_stream blocks[3];
	int opened = 0, result = 0;
	FILE *f;

	if (read_file(patch_path, &patch, &patch_size) != 0) {
		return ERR_PATCH_READ;
	}
	if (patch_size < 32 || memcmp(patch, "BSDIFF40", 8) != 0) {
		free(patch);
		return ERR_PATCH_HEADER;
	}
	ctrl_length = offtin(patch + 8);
	diff_length = offtin(patch + 16);
	new_size = offtin(patch + 24);
	if (ctrl_length < 0 || diff_length < 0 || new_size < 0
			|| ctrl_length > patch_size - 32 || diff_length > patch_size - 32 - ctrl_length) {
		result = ERR_PATCH_HEADER;
	} else if (read_file(old_path, &old_data, &old_size) != 0) {
		result = ERR_OLD_READ;
	} else if ((new_data = malloc(new_size + 1)) == NULL) {
		result = ERR_MEMORY;
	}
	if (result == 0) {
		unsigned char *start[3] = { patch + 32, patch + 32 + ctrl_length, patch + 32 + ctrl_length + diff_length };
		long long length[3] = { ctrl_length, diff_length, patch_size - 32 - ctrl_length - diff_length };
		for (; opened < 3 && open_block(&blocks[opened], start[opened], length[opened]) == 0; opened++) {
		}
		if (opened < 3 || apply_blocks(blocks, old_data, old_size, new_data, new_size) != 0) {
			result = ERR_PATCH_CORRUPT;
		}
	}
	if (result == 0) {
		f = fopen(new_path, "wb");
		if (f == NULL || (long long) fwrite(new_data, 1, new_size, f) != new_size) {
			result = ERR_NEW_WRITE;
		}
		if (f != NULL && fclose(f) != 0) {
			result = ERR_NEW_WRITE;
		}
	}
	while (opened > 0) {
		BZ2_bzDecompressEnd(&blocks[--opened]);
	}
	free(new_data);
	free(old_data);
	free(patch);
	return result;
}

JNIEXPORT jint JNICALL Java_com_ry_upgrade_jni_UpgradeJni_applyPatchToOldApk(JNIEnv *env, jclass clazz,
		jstring oldApkPath, jstring newApkPath, jstring patchPath) {
	const char *old_path = (*env)->GetStringUTFChars(env, oldApkPath, NULL);
	const char *new_path = (*env)->GetStringUTFChars(env, newApkPath, NULL);
	const char *patch_path = (*env)->GetStringUTFChars(env, patchPath, NULL);
	int result = apply_patch(old_path, new_path, patch_path);
	(*env)->ReleaseStringUTFChars(env, oldApkPath, old_path);
	(*env)->ReleaseStringUTFChars(env, newApkPath, new_path);
	(*env)->ReleaseStringUTFChars(env, patchPath, patch_path);
	return result;
}
