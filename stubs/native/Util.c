/*
 * 代用品: dravatix.Util のネイティブライブラリ (Util.dll) の代わりに Linux で動く JNI ライブラリです。
 * isIndexing は estcmd プロセスが動いている間 true を返し、showContextMenu はデスクトップの
 * コンテキストメニューの代わりにパスを標準出力に表示し、getJavaExePath は java.home/bin/java を返します。
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <string.h>
#include <ctype.h>

JNIEXPORT jboolean JNICALL Java_dravatix_Util_isIndexing(JNIEnv *env, jclass cls)
{
	DIR *proc = opendir("/proc");
	struct dirent *entry;
	jboolean found = JNI_FALSE;
	if (proc == NULL) {
		return JNI_FALSE;
	}
	while (!found && (entry = readdir(proc)) != NULL) {
		char path[300];
		char name[64] = "";
		FILE *fp;
		if (!isdigit((unsigned char)entry->d_name[0])) {
			continue;
		}
		snprintf(path, sizeof(path), "/proc/%s/comm", entry->d_name);
		fp = fopen(path, "r");
		if (fp == NULL) {
			continue;
		}
		if (fgets(name, sizeof(name), fp) != NULL && strcmp(name, "estcmd\n") == 0) {
			found = JNI_TRUE;
		}
		fclose(fp);
	}
	closedir(proc);
	return found;
}

JNIEXPORT void JNICALL Java_dravatix_Util_showContextMenu(JNIEnv *env, jclass cls, jstring text)
{
	const char *path = (*env)->GetStringUTFChars(env, text, NULL);
	printf("context menu: %s\n", path);
	fflush(stdout);
	(*env)->ReleaseStringUTFChars(env, text, path);
}

JNIEXPORT jstring JNICALL Java_dravatix_Util_getJavaExePath(JNIEnv *env, jclass cls)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
		"(Ljava/lang/String;)Ljava/lang/String;");
	jstring home = (jstring)(*env)->CallStaticObjectMethod(env, system, getProperty,
		(*env)->NewStringUTF(env, "java.home"));
	const char *homestr = (*env)->GetStringUTFChars(env, home, NULL);
	char path[4096];
	snprintf(path, sizeof(path), "%s/bin/java", homestr);
	(*env)->ReleaseStringUTFChars(env, home, homestr);
	return (*env)->NewStringUTF(env, path);
}
