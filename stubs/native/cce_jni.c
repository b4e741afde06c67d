/*
 * Stand-in for the native 3D engine libCCEJni (the CCE renderer behind com.dorvono.cce.CCELib),
 * which can't be had here. It draws nothing: it keeps the state the app reads back. Primitives
 * added get handles (1, 2, ...), objectHandleByUUID finds the newest live one with a uuid, and
 * moving and removing change them; selection, camera and zoom calls keep their values; the
 * viewport's pixels are a plain white RGB buffer of the size given to resize. Picking finds
 * nothing (handle 0, coordinates 0), as nothing is drawn.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_dorvono_cce_CCELib_##name
#define UUID_LEN 64

typedef struct {
    int handle;
    char uuid[UUID_LEN];
    int type;
    float pos[3];
    int visible, selected;
} Primitive;

static Primitive *prims;
static int count, capacity, nextHandle = 1;

static const float defaultPos[3] = {0.0f, -10.0f, 10.0f};
static float cameraPos[3], cameraTarget[3];
static float zoom = 1.0f;
static int viewWidth, viewHeight, pixelsReady, busy, rulerPoints;

static Primitive *find(jint handle) {
    for (int i = 0; i < count; i++)
        if (prims[i].handle == handle) return &prims[i];
    return NULL;
}

static void resetCamera(void) {
    memcpy(cameraPos, defaultPos, sizeof cameraPos);
    memset(cameraTarget, 0, sizeof cameraTarget);
    zoom = 1.0f;
}

static void clearAll(void) {
    count = 0;
    rulerPoints = 0;
}

static jfloatArray floats(JNIEnv *env, const float *values, int n) {
    jfloatArray result = (*env)->NewFloatArray(env, n);
    (*env)->SetFloatArrayRegion(env, result, 0, n, values);
    return result;
}

static void readFloats(JNIEnv *env, jfloatArray array, float *into) {
    if (array != NULL && (*env)->GetArrayLength(env, array) >= 3)
        (*env)->GetFloatArrayRegion(env, array, 0, 3, into);
}

static void set3(float *v, float x, float y, float z) { v[0] = x; v[1] = y; v[2] = z; }

static void clearSelection(void) {
    for (int i = 0; i < count; i++) prims[i].selected = 0;
}

/* engine */
JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jobject self, jstring config) {
    clearAll();
    resetCamera();
    pixelsReady = 0;
}
JNIEXPORT void JNICALL FN(kill)(JNIEnv *env, jobject self) { clearAll(); pixelsReady = 0; }
JNIEXPORT void JNICALL FN(resize)(JNIEnv *env, jobject self, jint width, jint height) {
    viewWidth = width;
    viewHeight = height;
}
JNIEXPORT void JNICALL FN(step)(JNIEnv *env, jobject self) {}

/* scene: its size is the extent of the visible primitives */
JNIEXPORT jfloatArray JNICALL FN(sceneSize)(JNIEnv *env, jobject self) {
    float lo[3] = {0}, hi[3] = {0}, size[3];
    int seen = 0;
    for (int i = 0; i < count; i++) {
        if (!prims[i].visible) continue;
        for (int k = 0; k < 3; k++) {
            if (!seen || prims[i].pos[k] < lo[k]) lo[k] = prims[i].pos[k];
            if (!seen || prims[i].pos[k] > hi[k]) hi[k] = prims[i].pos[k];
        }
        seen = 1;
    }
    for (int k = 0; k < 3; k++) size[k] = hi[k] - lo[k];
    return floats(env, size, 3);
}
JNIEXPORT void JNICALL FN(resetScene)(JNIEnv *env, jobject self) { resetCamera(); }
JNIEXPORT void JNICALL FN(resetRuler)(JNIEnv *env, jobject self) { rulerPoints = 0; }

/* objects */
JNIEXPORT jint JNICALL FN(addPrimitive)(JNIEnv *env, jobject self, jstring uuid, jint type,
        jfloat posX, jfloat posY, jfloat posZ, jfloat rotX, jfloat rotY, jfloat rotZ,
        jfloat scaX, jfloat scaY, jfloat scaZ, jfloat r, jfloat g, jfloat b) {
    if (count == capacity) {
        int grown = capacity ? capacity * 2 : 64;
        Primitive *more = realloc(prims, grown * sizeof(Primitive));
        if (more == NULL) return 0;
        prims = more;
        capacity = grown;
    }
    Primitive *p = &prims[count++];
    memset(p, 0, sizeof *p);
    const char *chars = (*env)->GetStringUTFChars(env, uuid, NULL);
    snprintf(p->uuid, UUID_LEN, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, uuid, chars);
    p->handle = nextHandle++;
    p->type = type;
    set3(p->pos, posX, posY, posZ);
    p->visible = 1;
    return p->handle;
}

JNIEXPORT void JNICALL FN(movePrimitive)(JNIEnv *env, jobject self, jint handle, jdouble x, jdouble y, jdouble z) {
    Primitive *p = find(handle);
    if (p) set3(p->pos, (float) x, (float) y, (float) z);
}
JNIEXPORT void JNICALL FN(removePrimitive)(JNIEnv *env, jobject self, jint handle) {
    Primitive *p = find(handle);
    if (p) *p = prims[--count];
}
JNIEXPORT jfloat JNICALL FN(primitiveNormalSize)(JNIEnv *env, jobject self) { return 0.1f; }

/* camera: moves shift position and target together; zoom is a fraction in 0.01..1 */
static void clampZoom(void) {
    if (zoom < 0.01f) zoom = 0.01f;
    if (zoom > 1.0f) zoom = 1.0f;
}
JNIEXPORT void JNICALL FN(updateViewMove)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z, jfloat speed) {
    float s = speed > 0 ? speed : 1.0f, d[3] = {x * s, y * s, z * s};
    for (int k = 0; k < 3; k++) { cameraPos[k] += d[k]; cameraTarget[k] += d[k]; }
}
/* turns the camera around its target: x degrees about the vertical axis, y degrees of elevation */
JNIEXPORT void JNICALL FN(updateViewRotate)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z) {
    float d[3];
    for (int k = 0; k < 3; k++) d[k] = cameraPos[k] - cameraTarget[k];
    float dist = sqrtf(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
    if (dist == 0) return;
    float yaw = atan2f(d[1], d[0]) + x * (float) M_PI / 180.0f;
    float pitch = asinf(d[2] / dist) + y * (float) M_PI / 180.0f, limit = 89.0f * (float) M_PI / 180.0f;
    if (pitch > limit) pitch = limit;
    if (pitch < -limit) pitch = -limit;
    cameraPos[0] = cameraTarget[0] + dist * cosf(pitch) * cosf(yaw);
    cameraPos[1] = cameraTarget[1] + dist * cosf(pitch) * sinf(yaw);
    cameraPos[2] = cameraTarget[2] + dist * sinf(pitch);
}
JNIEXPORT jfloat JNICALL FN(currentViewZoomPercent)(JNIEnv *env, jobject self) { return zoom; }
JNIEXPORT void JNICALL FN(updateViewZoomPercent)(JNIEnv *env, jobject self, jfloat z) { zoom = z; clampZoom(); }
JNIEXPORT jfloatArray JNICALL FN(getCameraPos)(JNIEnv *env, jobject self) { return floats(env, cameraPos, 3); }
JNIEXPORT void JNICALL FN(setCameraPos)(JNIEnv *env, jobject self, jfloatArray coords) { readFloats(env, coords, cameraPos); }
JNIEXPORT jfloatArray JNICALL FN(getCameraTarget)(JNIEnv *env, jobject self) { return floats(env, cameraTarget, 3); }
JNIEXPORT void JNICALL FN(setCameraTarget)(JNIEnv *env, jobject self, jfloatArray coords) { readFloats(env, coords, cameraTarget); }

/* load: there is no model to parse; it succeeds when the file can be read */
JNIEXPORT jboolean JNICALL FN(loadFromFile)(JNIEnv *env, jobject self, jstring path, jfloat unitsPerMeter) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(chars, "rb");
    (*env)->ReleaseStringUTFChars(env, path, chars);
    if (file == NULL) return JNI_FALSE;
    fclose(file);
    return JNI_TRUE;
}

/* pick: nothing is drawn, so nothing is hit */
JNIEXPORT jint JNICALL FN(pickPrimitive)(JNIEnv *env, jobject self, jfloat x, jfloat y) { return 0; }
JNIEXPORT jfloatArray JNICALL FN(coordByPick)(JNIEnv *env, jobject self, jfloat x, jfloat y) {
    float none[3] = {0, 0, 0};
    return floats(env, none, 3);
}

/* selection: handle 0 (or an unknown one) selects nothing */
JNIEXPORT void JNICALL FN(addElementToSelectedByHandle)(JNIEnv *env, jobject self, jint handle) {
    Primitive *p = find(handle);
    if (p) p->selected = 1;
}
JNIEXPORT void JNICALL FN(selectElementByHandle)(JNIEnv *env, jobject self, jint handle) {
    clearSelection();
    FN(addElementToSelectedByHandle)(env, self, handle);
}
JNIEXPORT void JNICALL FN(clearSelected)(JNIEnv *env, jobject self) { clearSelection(); }

/* busy */
JNIEXPORT void JNICALL FN(showBusy)(JNIEnv *env, jobject self, jstring text) { busy = 1; }
JNIEXPORT void JNICALL FN(hideBusy)(JNIEnv *env, jobject self) { busy = 0; }

/* settings change only how a frame would be drawn */
JNIEXPORT void JNICALL FN(changeCullFace)(JNIEnv *env, jobject self, jboolean value) {}
JNIEXPORT void JNICALL FN(changeDrawTransparent)(JNIEnv *env, jobject self, jboolean value) {}
JNIEXPORT void JNICALL FN(configureRuler)(JNIEnv *env, jobject self, jobject config) {}

JNIEXPORT jstring JNICALL FN(versionString)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "stand-in 1.0 (no rendering)");
}

/* the camera turns to the object: the target moves onto it, the position by the same shift */
JNIEXPORT void JNICALL FN(focusCameraOnObject)(JNIEnv *env, jobject self, jint handle) {
    Primitive *p = find(handle);
    if (p == NULL) return;
    for (int k = 0; k < 3; k++) {
        cameraPos[k] += p->pos[k] - cameraTarget[k];
        cameraTarget[k] = p->pos[k];
    }
}

JNIEXPORT jint JNICALL FN(objectHandleByUUID)(JNIEnv *env, jobject self, jstring uuid) {
    const char *chars = (*env)->GetStringUTFChars(env, uuid, NULL);
    jint handle = 0;
    for (int i = 0; i < count; i++)
        if (prims[i].handle > handle && strncmp(prims[i].uuid, chars, UUID_LEN - 1) == 0) handle = prims[i].handle;
    (*env)->ReleaseStringUTFChars(env, uuid, chars);
    return handle;
}

JNIEXPORT void JNICALL FN(makeRuler)(JNIEnv *env, jobject self, jint handle, jfloatArray coords, jobject topLabels, jobject bottomLabels) {
    rulerPoints = coords == NULL ? 0 : (*env)->GetArrayLength(env, coords) / 3;
}

/* pixels: nothing waits for a frame, so a request is ready at once */
JNIEXPORT void JNICALL FN(requestViewPortPixels)(JNIEnv *env, jobject self) { pixelsReady = viewWidth > 0 && viewHeight > 0; }
JNIEXPORT jboolean JNICALL FN(isViewPortPixelsReady)(JNIEnv *env, jobject self) { return pixelsReady ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT jbyteArray JNICALL FN(getViewPortPixels)(JNIEnv *env, jobject self) {
    jsize size = pixelsReady ? viewWidth * viewHeight * 3 : 0;
    jbyteArray result = (*env)->NewByteArray(env, size);
    if (size > 0) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, result, NULL);
        memset(bytes, 0xFF, size);
        (*env)->ReleaseByteArrayElements(env, result, bytes, 0);
    }
    pixelsReady = 0;
    return result;
}
