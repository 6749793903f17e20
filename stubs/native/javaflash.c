/*
 * Stand-in for the Flash plugin (npswf32.dll / libflashplayer.so) and its native bridge
 * (libjavaflash), which cannot be had: a plain JNI library for every native method of
 * sjtu.dctc.wonder.javaflash.FlashUI. It accepts any plugin path, gives each new instance and
 * stream a new nonzero handle, takes all data written to a stream and counts it, and reports what
 * it received, one line each, on stderr or, when JAVAFLASH_LOG names a file, in that file.
 * It is not scriptable: getNPObject answers 0, and the scripting calls answer false, null or 0.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_sjtu_dctc_wonder_javaflash_FlashUI_##name
#define WRITE_READY 65536

typedef struct {
	int handle;
	char *url;
	long bytes;
} stream_t;

static stream_t *streams;
static int stream_count;
static int next_handle;

static void report(const char *format, ...)
{
	const char *path = getenv("JAVAFLASH_LOG");
	FILE *out = path != NULL && *path ? fopen(path, "a") : NULL;
	va_list args;

	va_start(args, format);
	fprintf(out ? out : stderr, "javaflash: ");
	vfprintf(out ? out : stderr, format, args);
	fprintf(out ? out : stderr, "\n");
	va_end(args);
	if (out)
		fclose(out);
	else
		fflush(stderr);
}

/* A string argument as UTF-8, to be released with release(). */
static const char *chars(JNIEnv *env, jstring s)
{
	return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *c)
{
	if (s)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

static stream_t *find_stream(int handle)
{
	int i;

	for (i = 0; i < stream_count; i++)
		if (streams[i].handle == handle)
			return &streams[i];
	return NULL;
}

JNIEXPORT jint FN(initPluginLib)(JNIEnv *env, jclass cls, jstring dllPath)
{
	const char *path = chars(env, dllPath);

	report("initPluginLib path=%s", path ? path : "(null)");
	release(env, dllPath, path);
	return 0;
}

JNIEXPORT void FN(disposePluginLib)(JNIEnv *env, jclass cls)
{
	report("disposePluginLib");
}

JNIEXPORT jint FN(newInstance)(JNIEnv *env, jclass cls, jstring mime)
{
	const char *name = chars(env, mime);
	int handle = ++next_handle;

	report("newInstance npp=%d name=%s", handle, name ? name : "(null)");
	release(env, mime, name);
	return handle;
}

JNIEXPORT jint FN(destroyInstance)(JNIEnv *env, jclass cls, jint npp)
{
	report("destroyInstance npp=%d", npp);
	return 0;
}

JNIEXPORT void FN(setWindow)(JNIEnv *env, jclass cls, jint npp, jint window, jint width, jint height)
{
	report("setWindow npp=%d window=%d width=%d height=%d", npp, window, width, height);
}

JNIEXPORT jint FN(newStream)(JNIEnv *env, jclass cls, jint npp, jstring url, jstring mime,
		jboolean seekable, jint stype, jint notifyHandle)
{
	const char *u = chars(env, url), *m = chars(env, mime);
	stream_t *s;

	streams = realloc(streams, (stream_count + 1) * sizeof(stream_t));
	s = &streams[stream_count++];
	s->handle = ++next_handle;
	s->url = strdup(u ? u : "");
	s->bytes = 0;
	report("newStream npp=%d stream=%d url=%s mime=%s stype=%d notify=%d", npp, s->handle,
			s->url, m ? m : "(null)", stype, notifyHandle);
	release(env, url, u);
	release(env, mime, m);
	return s->handle;
}

JNIEXPORT jint FN(destroyStream)(JNIEnv *env, jclass cls, jint npp, jint stream, jint reason)
{
	stream_t *s = find_stream(stream);

	if (s == NULL)
		return 1;
	report("destroyStream npp=%d stream=%d url=%s bytes=%ld reason=%d", npp, stream, s->url,
			s->bytes, reason);
	free(s->url);
	*s = streams[--stream_count];
	return 0;
}

JNIEXPORT jint FN(writeReady)(JNIEnv *env, jclass cls, jint npp, jint stream)
{
	return WRITE_READY;
}

JNIEXPORT jint FN(write)(JNIEnv *env, jclass cls, jint npp, jint stream, jint off, jint len,
		jbyteArray data)
{
	stream_t *s = find_stream(stream);

	if (s == NULL || data == NULL || off < 0 || len < 0
			|| off + len > (*env)->GetArrayLength(env, data))
		return -1;
	s->bytes += len;
	return len;
}

JNIEXPORT void FN(streamAsFile)(JNIEnv *env, jclass cls, jint npp, jint stream, jstring fname)
{
	const char *f = chars(env, fname);

	report("streamAsFile npp=%d stream=%d file=%s", npp, stream, f ? f : "(null)");
	release(env, fname, f);
}

JNIEXPORT void FN(urlNotify)(JNIEnv *env, jclass cls, jint npp, jstring url, jint reason,
		jint notifyHandle)
{
	const char *u = chars(env, url);

	report("urlNotify npp=%d url=%s reason=%d notify=%d", npp, u ? u : "(null)", reason,
			notifyHandle);
	release(env, url, u);
}

JNIEXPORT jint FN(getNPObject)(JNIEnv *env, jclass cls, jint npp)
{
	return 0;
}

JNIEXPORT jboolean FN(hasMethod)(JNIEnv *env, jclass cls, jint npp, jint obj, jint name)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean FN(hasProperty)(JNIEnv *env, jclass cls, jint npp, jint obj, jint name)
{
	return JNI_FALSE;
}

JNIEXPORT jobject FN(getProperty)(JNIEnv *env, jclass cls, jint npp, jint obj, jint name)
{
	return NULL;
}

JNIEXPORT jobject FN(invoke)(JNIEnv *env, jclass cls, jint npp, jint obj, jint name,
		jobjectArray args)
{
	return NULL;
}

JNIEXPORT jint FN(newJSObjWrapper)(JNIEnv *env, jclass cls, jint npp, jobject scope)
{
	return 0;
}

JNIEXPORT void FN(releaseNPObject)(JNIEnv *env, jclass cls, jint obj)
{
}

JNIEXPORT jobject FN(unwrapNPObject)(JNIEnv *env, jclass cls, jint npp, jint obj)
{
	return NULL;
}
