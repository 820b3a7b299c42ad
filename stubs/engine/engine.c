/*
 * Engine stand-in: the game's native engine is not part of this project. This library holds
 * every native that the Java side declares; each prints one line, through the JVM's System.out,
 * saying what it received, and does nothing more.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outField);
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

static const char *chars(JNIEnv *env, jstring value) {
	return value == NULL ? "null" : (*env)->GetStringUTFChars(env, value, NULL);
}

JNIEXPORT void JNICALL Java_com_telvinix_sf_MainActivity_nativeStart(JNIEnv *env, jclass cls,
		jstring apkPath, jstring resourcesPath, jstring filesPath) {
	char line[4096];
	snprintf(line, sizeof line, "engine: started apk=%s resources=%s files=%s",
			chars(env, apkPath), chars(env, resourcesPath), chars(env, filesPath));
	say(env, line);
}

JNIEXPORT void JNICALL Java_com_telvinix_sf_MainActivity_nativeDrawFrame(JNIEnv *env, jclass cls) {
	say(env, "engine: frame");
}

JNIEXPORT void JNICALL Java_com_telvinix_sf_MainActivity_nativeStop(JNIEnv *env, jclass cls) {
	say(env, "engine: stopped");
}

JNIEXPORT void JNICALL Java_com_telvinix_FarmFrenzy3_MainActivity_onTweet(JNIEnv *env, jclass cls, jint result) {
	char line[64];
	snprintf(line, sizeof line, "engine: onTweet %d", result);
	say(env, line);
}

JNIEXPORT void JNICALL Java_com_telvinix_FarmFrenzy3_MainActivity_onFacebookShared(JNIEnv *env, jclass cls, jint result) {
	char line[64];
	snprintf(line, sizeof line, "engine: onFacebookShared %d", result);
	say(env, line);
}

JNIEXPORT void JNICALL Java_com_telvinix_offers_manager_OffersManager_onOfferResult(JNIEnv *env, jclass cls,
		jint resultCode, jstring result) {
	char line[1024];
	snprintf(line, sizeof line, "engine: onOfferResult %d %s", resultCode, chars(env, result));
	say(env, line);
}
