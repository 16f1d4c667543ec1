/*
 * Stand-in for the detector and its USB driver library (libJniCosmix), which
 * cannot be had here. It implements the five native methods of
 * mjg.instrument.JniCosmix against a simulated detector, written from the
 * callers in Cosmix1p0. Settings, read from the environment:
 *   DETECTOR_SERIALS  attached serial numbers, a comma list (default "1")
 *   DETECTOR_RATES    counts per second of counters 0, 1 and 2 (default "10,8,2")
 *   DETECTOR_ADC      the four raw ADC words (default "512,1024,2048,1013")
 * Threshold DAC writes are printed on stderr.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

#define COUNTERS 3

static int isOpen = 0;
static int lastRequest[2];          /* opcode and counter of the last read request */
static int enabled[COUNTERS];
static double counts[COUNTERS];
static double lastTime;

/* Reads up to max numbers from a comma list in variable name, or fallback. */
static int readList(const char *name, const char *fallback, double *values, int max) {
    const char *text = getenv(name);
    char *end;
    double value;
    int n = 0;

    if (text == NULL || *text == '\0') {
        text = fallback;
    }
    while (n < max) {
        value = strtod(text, &end);
        if (end == text) {
            break;
        }
        values[n++] = value;
        text = (*end == ',') ? end + 1 : end;
    }
    return n;
}

/* Advances the enabled counters by the time passed since the last call. */
static void count(void) {
    struct timespec ts;
    double now, rates[COUNTERS] = {0};
    int i;

    clock_gettime(CLOCK_MONOTONIC, &ts);
    now = ts.tv_sec + ts.tv_nsec / 1e9;
    readList("DETECTOR_RATES", "10,8,2", rates, COUNTERS);
    for (i = 0; i < COUNTERS; i++) {
        if (enabled[i] && lastTime > 0) {
            counts[i] += rates[i] * (now - lastTime);
        }
    }
    lastTime = now;
}

JNIEXPORT jint JNICALL Java_mjg_instrument_JniCosmix_enumerateUSB(JNIEnv *env, jobject self,
        jstring prefix, jintArray deviceInfo) {
    double serials[64];
    jint found[64];
    int i, n = readList("DETECTOR_SERIALS", "1", serials, 64);

    if (n > (*env)->GetArrayLength(env, deviceInfo)) {
        n = (*env)->GetArrayLength(env, deviceInfo);
    }
    for (i = 0; i < n; i++) {
        found[i] = (jint) serials[i];
    }
    (*env)->SetIntArrayRegion(env, deviceInfo, 0, n, found);
    return n;
}

JNIEXPORT jint JNICALL Java_mjg_instrument_JniCosmix_mjgOpenUSB(JNIEnv *env, jobject self,
        jstring device, jint serial) {
    double serials[64];
    int i, n = readList("DETECTOR_SERIALS", "1", serials, 64);

    for (i = 0; i < n; i++) {
        if ((jint) serials[i] == serial) {
            isOpen = 1;
            return 0;
        }
    }
    return 1;
}

JNIEXPORT jint JNICALL Java_mjg_instrument_JniCosmix_mjgCloseUSB(JNIEnv *env, jobject self) {
    isOpen = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_mjg_instrument_JniCosmix_mjgWrite(JNIEnv *env, jobject self,
        jintArray buffer) {
    jint b[68] = {0};
    int i;

    if (!isOpen) {
        return 1;
    }
    (*env)->GetIntArrayRegion(env, buffer, 0, 6, b);
    count();
    switch (b[0]) {
    case 129: /* OpWriteExec | OpCtrEnable */
    case 130: /* OpWriteExec | OpCtrClear */
        for (i = 0; i < COUNTERS; i++) {
            if (b[4] & (1 << i)) {
                if (b[0] == 129) {
                    enabled[i] = b[1] != 0;
                } else {
                    counts[i] = 0;
                }
            }
        }
        break;
    case 160: /* OpWriteExec | OpMDAC */
        fprintf(stderr, "detector stand-in: PMT%d threshold %d\n", 8 - ((b[4] >> 4) & 0x0F),
                ((b[4] & 0x0F) << 4) | ((b[5] >> 4) & 0x0F));
        break;
    case 0:  /* OpCtrVal */
    case 16: /* OpMCUStatus */
        lastRequest[0] = b[0];
        lastRequest[1] = b[1];
        break;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_mjg_instrument_JniCosmix_mjgRead(JNIEnv *env, jobject self,
        jintArray buffer) {
    jint b[68] = {0};
    double adc[4] = {0};
    int i, value;

    if (!isOpen) {
        return 1;
    }
    count();
    if (lastRequest[0] == 0 && lastRequest[1] >= 0 && lastRequest[1] < COUNTERS) {
        value = (int) ((long long) counts[lastRequest[1]] & 0xFFFF);
        b[4] = value >> 8;
        b[5] = value & 0xFF;
    } else if (lastRequest[0] == 16) {
        readList("DETECTOR_ADC", "512,1024,2048,1013", adc, 4);
        for (i = 0; i < 4; i++) {
            value = (int) adc[i] & 0xFFFF;
            b[8 + 2 * i] = value & 0xFF;
            b[9 + 2 * i] = value >> 8;
        }
    }
    (*env)->SetIntArrayRegion(env, buffer, 0, 16, b);
    return 0;
}
