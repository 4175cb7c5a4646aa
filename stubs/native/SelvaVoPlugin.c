/*
 * 代用品: selvavo.Util のネイティブライブラリ (SelvaVoPlugin.dll) の代わりに Linux で動く JNI
 * ライブラリです。SelvaVo メールプログラムが保持しているデータフォルダとプログラムのパスの代わりに、
 * 環境変数 SELVAVO_DATA_FOLDER と SELVAVO_PROGRAM を読みます。未設定なら空文字列を返します。
 */
#include <jni.h>
#include <stdlib.h>

static jstring getEnvString(JNIEnv *env, const char *name)
{
	const char *value = getenv(name);
	return (*env)->NewStringUTF(env, value == NULL ? "" : value);
}

JNIEXPORT jstring JNICALL Java_selvavo_Util_getSelvaVoDataFolder(JNIEnv *env, jclass cls)
{
	return getEnvString(env, "SELVAVO_DATA_FOLDER");
}

JNIEXPORT jstring JNICALL Java_selvavo_Util_getSelvaVoProgramPath(JNIEnv *env, jclass cls)
{
	return getEnvString(env, "SELVAVO_PROGRAM");
}
