/*
 * Stand-in for the native tracker libraries (libCyrerixPlugin.so; libCyrerixCV.so is built empty).
 * The maker's computer-vision code is not rebuilt: this plain replacement implements CyrerixAR's
 * native methods over JNI. A "marker" is found where its pattern bytes appear in a frame's
 * luminance, at the column and row of the first match. It never accepts a licence key, so the
 * plug-in stays the free version, and its watermark renderer only reports what it is given.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_eu_cyrerix_androidar_CyrerixAR_##name

typedef struct
{
	unsigned char *bytes;
	int length;
} Pattern;

typedef struct
{
	int pattern, column, row;
} Detection;

static pthread_mutex_t s_Lock = PTHREAD_MUTEX_INITIALIZER;
static Pattern *s_Patterns;
static Detection *s_Detected;
static int s_NumPatterns, s_NumDetected;
static int s_FrameWidth, s_FrameHeight;
static float s_Sensed[4] = { 0, 0, 0, 1 };
static jboolean s_MarkerRecovery, s_ExtensibleMarkers, s_ArbiTracking;
static float s_ArbiStart[3];

static void forget(void)
{
	for (int i = 0; i < s_NumPatterns; i++)
		free(s_Patterns[i].bytes);
	free(s_Patterns);
	free(s_Detected);
	s_Patterns = NULL;
	s_Detected = NULL;
	s_NumPatterns = s_NumDetected = 0;
	s_FrameWidth = s_FrameHeight = 0;
	s_Sensed[0] = s_Sensed[1] = s_Sensed[2] = 0;
	s_Sensed[3] = 1;
	s_MarkerRecovery = s_ExtensibleMarkers = s_ArbiTracking = JNI_FALSE;
}

JNIEXPORT jboolean FN(nIsFree)(JNIEnv *env, jobject self) { return JNI_TRUE; }

JNIEXPORT jfloat FN(nGetPluginVersion)(JNIEnv *env, jobject self) { return 1.0f; }

JNIEXPORT jboolean FN(nInit)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&s_Lock);
	forget();
	pthread_mutex_unlock(&s_Lock);
	return JNI_TRUE;
}

JNIEXPORT void FN(nDeinit)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&s_Lock);
	forget();
	pthread_mutex_unlock(&s_Lock);
}

JNIEXPORT void FN(nSetApiKey)(JNIEnv *env, jobject self, jstring key, jstring package)
{
	fprintf(stderr, "CyrerixPlugin stand-in: API key refused, the free version stays\n");
}

JNIEXPORT jboolean FN(nAddTrackableSet)(JNIEnv *env, jobject self, jbyteArray set, jint length)
{
	if (length <= 0 || set == NULL || (*env)->GetArrayLength(env, set) < length)
		return JNI_FALSE;
	unsigned char *bytes = malloc(length);
	(*env)->GetByteArrayRegion(env, set, 0, length, (jbyte *) bytes);
	pthread_mutex_lock(&s_Lock);
	s_Patterns = realloc(s_Patterns, (s_NumPatterns + 1) * sizeof(Pattern));
	s_Detected = realloc(s_Detected, (s_NumPatterns + 1) * sizeof(Detection));
	s_Patterns[s_NumPatterns].bytes = bytes;
	s_Patterns[s_NumPatterns].length = length;
	s_NumPatterns++;
	pthread_mutex_unlock(&s_Lock);
	return JNI_TRUE;
}

JNIEXPORT jint FN(nGetNumberOfTrackables)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&s_Lock);
	int count = s_NumPatterns;
	pthread_mutex_unlock(&s_Lock);
	return count;
}

JNIEXPORT void FN(nProcessFrame)(JNIEnv *env, jobject self, jbyteArray data, jint width, jint height, jint quality, jint method)
{
	jsize size = (*env)->GetArrayLength(env, data);
	if (width > 0 && height > 0 && (jlong) width * height < size)
		size = width * height;
	jbyte *frame = (*env)->GetByteArrayElements(env, data, NULL);
	pthread_mutex_lock(&s_Lock);
	s_FrameWidth = width;
	s_FrameHeight = height;
	s_NumDetected = 0;
	for (int i = 0; i < s_NumPatterns && width > 0; i++)
	{
		const unsigned char *found = memmem(frame, size, s_Patterns[i].bytes, s_Patterns[i].length);
		if (found != NULL)
		{
			int offset = (int) (found - (const unsigned char *) frame);
			Detection detection = { i, offset % width, offset / width };
			s_Detected[s_NumDetected++] = detection;
		}
	}
	pthread_mutex_unlock(&s_Lock);
	(*env)->ReleaseByteArrayElements(env, data, frame, JNI_ABORT);
}

JNIEXPORT jint FN(nGetNumberOfDetectedTrackables)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&s_Lock);
	int count = s_NumDetected;
	pthread_mutex_unlock(&s_Lock);
	return count;
}

// set() takes as many of the four values as its signature names.
static jobject newPose(JNIEnv *env, const char *className, const char *signature, const float values[4])
{
	jclass cls = (*env)->FindClass(env, className);
	jobject object = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	(*env)->CallVoidMethod(env, object, (*env)->GetMethodID(env, cls, "set", signature), values[0], values[1], values[2], values[3]);
	return object;
}

JNIEXPORT jobject FN(nGetTrackable)(JNIEnv *env, jobject self, jint index)
{
	char name[32];
	float position[4] = { 0 }, orientation[4];
	int length;
	pthread_mutex_lock(&s_Lock);
	int inRange = index >= 0 && index < s_NumDetected;
	if (inRange)
	{
		Detection detection = s_Detected[index];
		snprintf(name, sizeof(name), "trackable%d", detection.pattern);
		length = s_Patterns[detection.pattern].length;
		position[0] = detection.column;
		position[1] = detection.row;
		memcpy(orientation, s_Sensed, sizeof(orientation));
	}
	pthread_mutex_unlock(&s_Lock);
	if (!inRange)
		return NULL;

	jobject vector = newPose(env, "eu/cyrerix/androidar/Vector3", "(FFF)V", position);
	jobject quaternion = newPose(env, "eu/cyrerix/androidar/Quaternion", "(FFFF)V", orientation);
	jclass cls = (*env)->FindClass(env, "eu/cyrerix/androidar/Trackable");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>",
		"(Ljava/lang/String;IIZLeu/cyrerix/androidar/Vector3;Leu/cyrerix/androidar/Quaternion;)V");
	return (*env)->NewObject(env, cls, init, (*env)->NewStringUTF(env, name), length, 1, JNI_TRUE, vector, quaternion);
}

JNIEXPORT void FN(nGet)(JNIEnv *env, jobject self, jfloatArray buffer, jbyteArray outBuffer)
{
	jsize floatRoom = (*env)->GetArrayLength(env, buffer);
	jsize byteRoom = (*env)->GetArrayLength(env, outBuffer);
	jsize floatsUsed = 0, bytesUsed = 0;
	pthread_mutex_lock(&s_Lock);
	for (int i = 0; i < s_NumDetected; i++)
	{
		float pose[7] = { s_Detected[i].column, s_Detected[i].row, 0, s_Sensed[0], s_Sensed[1], s_Sensed[2], s_Sensed[3] };
		if (floatsUsed + 7 <= floatRoom)
		{
			(*env)->SetFloatArrayRegion(env, buffer, floatsUsed, 7, pose);
			floatsUsed += 7;
		}
		char name[32];
		int length = snprintf(name, sizeof(name), "trackable%d", s_Detected[i].pattern) + 1;
		if (bytesUsed + length <= byteRoom)
		{
			(*env)->SetByteArrayRegion(env, outBuffer, bytesUsed, length, (jbyte *) name);
			bytesUsed += length;
		}
	}
	pthread_mutex_unlock(&s_Lock);
}

JNIEXPORT jfloatArray FN(nGetProjectionMatrix)(JNIEnv *env, jobject self, jfloat nearClip, jfloat farClip)
{
	pthread_mutex_lock(&s_Lock);
	float aspect = s_FrameHeight > 0 ? (float) s_FrameWidth / s_FrameHeight : 4.0f / 3.0f;
	pthread_mutex_unlock(&s_Lock);
	float f = 1.0f / tanf(30.0f * (float) M_PI / 180.0f);
	float matrix[16] = { 0 };
	matrix[0] = f / aspect;
	matrix[5] = f;
	matrix[10] = (farClip + nearClip) / (nearClip - farClip);
	matrix[11] = -1.0f;
	matrix[14] = 2.0f * farClip * nearClip / (nearClip - farClip);
	jfloatArray result = (*env)->NewFloatArray(env, 16);
	(*env)->SetFloatArrayRegion(env, result, 0, 16, matrix);
	return result;
}

static jboolean readFlag(const jboolean *flag)
{
	pthread_mutex_lock(&s_Lock);
	jboolean value = *flag;
	pthread_mutex_unlock(&s_Lock);
	return value;
}

static void writeFlag(jboolean *flag, jboolean value)
{
	pthread_mutex_lock(&s_Lock);
	*flag = value;
	pthread_mutex_unlock(&s_Lock);
}

JNIEXPORT jboolean FN(nGetMarkerRecoveryStatus)(JNIEnv *env, jobject self) { return readFlag(&s_MarkerRecovery); }

JNIEXPORT void FN(nSetMarkerRecoveryStatus)(JNIEnv *env, jobject self, jboolean status) { writeFlag(&s_MarkerRecovery, status); }

JNIEXPORT jboolean FN(nGetExtensibleMarkersStatus)(JNIEnv *env, jobject self) { return readFlag(&s_ExtensibleMarkers); }

JNIEXPORT void FN(nSetExtensibleMarkers)(JNIEnv *env, jobject self, jboolean enabled) { writeFlag(&s_ExtensibleMarkers, enabled); }

JNIEXPORT void FN(nSetSensedOrientation)(JNIEnv *env, jobject self, jfloatArray gyro)
{
	float values[4];
	(*env)->GetFloatArrayRegion(env, gyro, 0, 4, values);
	pthread_mutex_lock(&s_Lock);
	memcpy(s_Sensed, values, sizeof(values));
	pthread_mutex_unlock(&s_Lock);
}

JNIEXPORT void FN(nArbiTrackStart)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z, jfloat ox, jfloat oy, jfloat oz, jfloat ow)
{
	pthread_mutex_lock(&s_Lock);
	s_ArbiStart[0] = x;
	s_ArbiStart[1] = y;
	s_ArbiStart[2] = z;
	s_ArbiTracking = JNI_TRUE;
	pthread_mutex_unlock(&s_Lock);
}

JNIEXPORT void FN(nArbiTrackStop)(JNIEnv *env, jobject self) { writeFlag(&s_ArbiTracking, JNI_FALSE); }

JNIEXPORT jboolean FN(nArbiTrackIsTracking)(JNIEnv *env, jobject self) { return readFlag(&s_ArbiTracking); }

JNIEXPORT jfloatArray FN(nGetArbi)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z, jfloat w, jfloat frameTime)
{
	float result[10] = { 0 };
	pthread_mutex_lock(&s_Lock);
	if (s_ArbiTracking)
	{
		float pose[10] = { s_ArbiStart[0], s_ArbiStart[1], s_ArbiStart[2], x, y, z, w, s_ArbiStart[0], s_ArbiStart[1], s_ArbiStart[2] };
		memcpy(result, pose, sizeof(result));
	}
	pthread_mutex_unlock(&s_Lock);
	jfloatArray array = (*env)->NewFloatArray(env, 10);
	(*env)->SetFloatArrayRegion(env, array, 0, 10, result);
	return array;
}

JNIEXPORT void FN(nInitialiseWatermark)(JNIEnv *env, jobject self, jint width, jint height, jint xOffset, jint yOffset)
{
	fprintf(stderr, "CyrerixPlugin stand-in: watermark set up for %dx%d, offset (%d, %d)\n", width, height, xOffset, yOffset);
}

JNIEXPORT void FN(nUpdateWatermarkMatricies)(JNIEnv *env, jobject self, jint deviceOrientation)
{
	fprintf(stderr, "CyrerixPlugin stand-in: watermark turned for device orientation %d\n", deviceOrientation);
}

JNIEXPORT void FN(nRenderWatermark)(JNIEnv *env, jobject self, jdouble distance)
{
	fprintf(stderr, "CyrerixPlugin stand-in: watermark drawn at distance %g\n", distance);
}
