/*
 * Stand-in for the native library "cycling" (libcycling.so), which did not come with the code.
 * It implements the native methods of com.fenmeno.cycling.etc.XmlParser from what their callers
 * do with them; it is not the original library and decodes nothing that the code hides.
 *
 * - setup/setTag keep the bytes they are given; nothing reads them back in plain form.
 * - getTag/getTag2 answer from the settings file stubs/native/tags.properties (lines "tag.N=value"
 *   and "tag2.N=value"). The library finds it through the system property "cycling.tags" (read
 *   through JNI); without that property the path is stubs/native/tags.properties, relative to
 *   the working directory (the project root for the tests and the start). An index with no line
 *   gives null.
 * - convertToBin/convertToText: a reversible encoding of credentials: "~c1~" and the hex of the
 *   string's bytes under a chained XOR with a fixed key. convertToText gives null for a value
 *   without that form; both give null for null.
 * - convertToE2/convertToD2 (and convertToE/convertToD on a ByteBuffer): the buffer holds a
 *   16-byte chaining block at 0 and the data at 16; the data is transformed in place in 16-byte
 *   blocks (CBC over a byte-wise keyed mix), and the last cipher block is left at 0 for the next
 *   call, so a stream may be cut into calls at any 16-byte boundary.
 * - convertToImage: the firmware resource is a 16-byte header (payload length, 32-bit little
 *   endian, then 12 zero bytes) and the payload stored plain from offset 16; the payload needs no
 *   change in place, and the length is returned. src/main/res/raw/sc100b_v308a has that form: a
 *   ZIP whose one entry holds one placeholder block (address 0x20000, bytes 0-255), not firmware.
 * - convertToBytes: the string's bytes under the same chained XOR as convertToBin, as many as
 *   the array holds; returns how many. test: the block transform's self-test (0 = passed).
 * - getArray: sunrise and sunset (epoch seconds) for the day and position given, computed with
 *   the NOAA solar equations.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TAG_SLOTS 32
#define STRING_PREFIX "~c1~"

static const unsigned char KEY[16] = {
    0x5a, 0x13, 0xc7, 0x8e, 0x21, 0xf4, 0x6b, 0x90, 0x3d, 0xa8, 0x07, 0xe2, 0x4f, 0xb6, 0x19, 0x75
};

static unsigned char *seed_bytes;
static jsize seed_length;
static jint seed_value;
static unsigned char *tag_bytes[TAG_SLOTS];
static jsize tag_lengths[TAG_SLOTS];

static unsigned char *copy_array(JNIEnv *env, jbyteArray array, jsize *length) {
    unsigned char *copy;
    *length = 0;
    if (array == NULL) return NULL;
    *length = (*env)->GetArrayLength(env, array);
    copy = malloc(*length > 0 ? *length : 1);
    (*env)->GetByteArrayRegion(env, array, 0, *length, (jbyte *) copy);
    return copy;
}

JNIEXPORT void JNICALL Java_com_fenmeno_cycling_etc_XmlParser_setup(JNIEnv *env, jclass cls, jbyteArray seed, jint value) {
    free(seed_bytes);
    seed_bytes = copy_array(env, seed, &seed_length);
    seed_value = value;
}

JNIEXPORT void JNICALL Java_com_fenmeno_cycling_etc_XmlParser_setTag(JNIEnv *env, jclass cls, jint index, jbyteArray part) {
    if (index < 0 || index >= TAG_SLOTS) return;
    free(tag_bytes[index]);
    tag_bytes[index] = copy_array(env, part, &tag_lengths[index]);
}

/* The settings file's path: the property "cycling.tags", else the default. */
static int settings_path(JNIEnv *env, char *path, size_t size) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "cycling.tags");
    jstring fallback = (*env)->NewStringUTF(env, "stubs/native/tags.properties");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty, key, fallback);
    const char *chars;
    if ((*env)->ExceptionCheck(env)) return 0;
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(path, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return 1;
}

/* The value of "<prefix>.<index>" in the settings file, or null. */
static jstring lookup(JNIEnv *env, const char *prefix, jint index) {
    char path[4096], key[32], line[4096];
    size_t key_length;
    FILE *file;
    jstring result = NULL;
    if (!settings_path(env, path, sizeof path)) return NULL;
    snprintf(key, sizeof key, "%s.%d=", prefix, (int) index);
    key_length = strlen(key);
    file = fopen(path, "r");
    if (file == NULL) return NULL;
    while (fgets(line, sizeof line, file) != NULL) {
        if (strncmp(line, key, key_length) == 0) {
            line[strcspn(line, "\r\n")] = 0;
            result = (*env)->NewStringUTF(env, line + key_length);
            break;
        }
    }
    fclose(file);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_fenmeno_cycling_etc_XmlParser_getTag(JNIEnv *env, jclass cls, jint index) {
    return lookup(env, "tag", index);
}

JNIEXPORT jstring JNICALL Java_com_fenmeno_cycling_etc_XmlParser_getTag2(JNIEnv *env, jclass cls, jint index) {
    return lookup(env, "tag2", index);
}

/* Chained XOR: each byte is mixed with the key and the previous encoded byte. */
static void encode_bytes(unsigned char *data, size_t length) {
    unsigned char previous = 0;
    for (size_t i = 0; i < length; i++) {
        data[i] = data[i] ^ KEY[i % 16] ^ previous;
        previous = data[i];
    }
}

static void decode_bytes(unsigned char *data, size_t length) {
    unsigned char previous = 0;
    for (size_t i = 0; i < length; i++) {
        unsigned char encoded = data[i];
        data[i] = encoded ^ KEY[i % 16] ^ previous;
        previous = encoded;
    }
}

JNIEXPORT jint JNICALL Java_com_fenmeno_cycling_etc_XmlParser_convertToBytes(JNIEnv *env, jclass cls, jstring s, jbyteArray out) {
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    size_t length = strlen(chars);
    unsigned char *data = malloc(length + 1);
    jsize count = (*env)->GetArrayLength(env, out);
    memcpy(data, chars, length);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    encode_bytes(data, length);
    if ((size_t) count > length) count = (jsize) length;
    (*env)->SetByteArrayRegion(env, out, 0, count, (const jbyte *) data);
    free(data);
    return count;
}

JNIEXPORT jstring JNICALL Java_com_fenmeno_cycling_etc_XmlParser_convertToBin(JNIEnv *env, jclass cls, jstring s) {
    static const char HEX[] = "0123456789abcdef";
    const char *chars;
    size_t length, prefix = strlen(STRING_PREFIX);
    unsigned char *data;
    char *text;
    jstring result;
    if (s == NULL) return NULL;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    length = strlen(chars);
    data = malloc(length + 1);
    memcpy(data, chars, length);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    encode_bytes(data, length);
    text = malloc(prefix + 2 * length + 1);
    memcpy(text, STRING_PREFIX, prefix);
    for (size_t i = 0; i < length; i++) {
        text[prefix + 2 * i] = HEX[data[i] >> 4];
        text[prefix + 2 * i + 1] = HEX[data[i] & 15];
    }
    text[prefix + 2 * length] = 0;
    result = (*env)->NewStringUTF(env, text);
    free(data);
    free(text);
    return result;
}

static int hex_value(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return -1;
}

JNIEXPORT jstring JNICALL Java_com_fenmeno_cycling_etc_XmlParser_convertToText(JNIEnv *env, jclass cls, jstring s) {
    const char *chars;
    size_t length, prefix = strlen(STRING_PREFIX), count;
    unsigned char *data;
    jstring result = NULL;
    if (s == NULL) return NULL;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    length = strlen(chars);
    if (length < prefix || strncmp(chars, STRING_PREFIX, prefix) != 0 || (length - prefix) % 2 != 0) {
        (*env)->ReleaseStringUTFChars(env, s, chars);
        return NULL;
    }
    count = (length - prefix) / 2;
    data = malloc(count + 1);
    for (size_t i = 0; i < count; i++) {
        int high = hex_value(chars[prefix + 2 * i]), low = hex_value(chars[prefix + 2 * i + 1]);
        if (high < 0 || low < 0) {
            count = (size_t) -1;
            break;
        }
        data[i] = (unsigned char) (high << 4 | low);
    }
    (*env)->ReleaseStringUTFChars(env, s, chars);
    if (count != (size_t) -1) {
        decode_bytes(data, count);
        data[count] = 0;
        result = (*env)->NewStringUTF(env, (const char *) data);
    }
    free(data);
    return result;
}

/* The block mix: key added byte by byte, then each byte rotated left by 3. */
static void mix_block(unsigned char *block) {
    for (int i = 0; i < 16; i++) {
        unsigned char b = (unsigned char) (block[i] + KEY[i]);
        block[i] = (unsigned char) (b << 3 | b >> 5);
    }
}

static void unmix_block(unsigned char *block) {
    for (int i = 0; i < 16; i++) {
        unsigned char b = block[i];
        block[i] = (unsigned char) ((unsigned char) (b >> 3 | b << 5) - KEY[i]);
    }
}

/* buffer: chaining block at 0, data at 16; length: data bytes, rounded up to whole blocks that fit. */
static int transform(unsigned char *buffer, long capacity, long length, int encrypt) {
    long blocks = (length + 15) / 16;
    if (blocks > (capacity - 16) / 16) blocks = (capacity - 16) / 16;
    for (long n = 0; n < blocks; n++) {
        unsigned char *chain = buffer, *block = buffer + 16 + 16 * n, saved[16];
        if (encrypt) {
            for (int i = 0; i < 16; i++) block[i] ^= chain[i];
            mix_block(block);
            memcpy(chain, block, 16);
        } else {
            memcpy(saved, block, 16);
            unmix_block(block);
            for (int i = 0; i < 16; i++) block[i] ^= chain[i];
            memcpy(chain, saved, 16);
        }
    }
    return blocks > 0 ? (int) (blocks * 16) : 0;
}

static int transform_array(JNIEnv *env, jbyteArray array, jint length, int encrypt) {
    jbyte *bytes;
    int result;
    if (array == NULL) return 0;
    bytes = (*env)->GetByteArrayElements(env, array, NULL);
    result = transform((unsigned char *) bytes, (*env)->GetArrayLength(env, array), length, encrypt);
    (*env)->ReleaseByteArrayElements(env, array, bytes, 0);
    return result;
}

static int transform_buffer(JNIEnv *env, jobject buffer, jint length, int encrypt) {
    unsigned char *address;
    jclass cls;
    jbyteArray array;
    jint offset, capacity;
    jbyte *bytes;
    int result;
    if (buffer == NULL) return 0;
    address = (*env)->GetDirectBufferAddress(env, buffer);
    if (address != NULL) {
        return transform(address, (long) (*env)->GetDirectBufferCapacity(env, buffer), length, encrypt);
    }
    /* a heap buffer: work on its backing array from arrayOffset */
    cls = (*env)->GetObjectClass(env, buffer);
    array = (jbyteArray) (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, cls, "array", "()[B"));
    if ((*env)->ExceptionCheck(env)) return 0;
    offset = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, "arrayOffset", "()I"));
    if ((*env)->ExceptionCheck(env)) return 0;
    capacity = (*env)->GetArrayLength(env, array) - offset;
    bytes = (*env)->GetByteArrayElements(env, array, NULL);
    result = transform((unsigned char *) bytes + offset, capacity, length, encrypt);
    (*env)->ReleaseByteArrayElements(env, array, bytes, 0);
    return result;
}

/* Self-test: two blocks through the transform and back; 0 when they come back unchanged. */
JNIEXPORT jint JNICALL Java_com_fenmeno_cycling_etc_XmlParser_test(JNIEnv *env, jclass cls) {
    unsigned char buffer[48] = {0}, sample[32];
    for (int i = 0; i < 32; i++) sample[i] = buffer[16 + i] = (unsigned char) (i * 7);
    transform(buffer, sizeof buffer, 32, 1);
    memset(buffer, 0, 16);
    transform(buffer, sizeof buffer, 32, 0);
    return memcmp(buffer + 16, sample, 32) == 0 ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_fenmeno_cycling_etc_XmlParser_convertToE(JNIEnv *env, jclass cls, jobject buffer, jint length) {
    return transform_buffer(env, buffer, length, 1);
}

JNIEXPORT jint JNICALL Java_com_fenmeno_cycling_etc_XmlParser_convertToD(JNIEnv *env, jclass cls, jobject buffer, jint length) {
    return transform_buffer(env, buffer, length, 0);
}

JNIEXPORT jint JNICALL Java_com_fenmeno_cycling_etc_XmlParser_convertToE2(JNIEnv *env, jclass cls, jbyteArray buffer, jint length) {
    return transform_array(env, buffer, length, 1);
}

JNIEXPORT jint JNICALL Java_com_fenmeno_cycling_etc_XmlParser_convertToD2(JNIEnv *env, jclass cls, jbyteArray buffer, jint length) {
    return transform_array(env, buffer, length, 0);
}

JNIEXPORT jint JNICALL Java_com_fenmeno_cycling_etc_XmlParser_convertToImage(JNIEnv *env, jclass cls, jbyteArray image) {
    unsigned char header[4];
    if (image == NULL || (*env)->GetArrayLength(env, image) < 16) return 0;
    (*env)->GetByteArrayRegion(env, image, 0, 4, (jbyte *) header);
    return (jint) ((unsigned) header[0] | (unsigned) header[1] << 8 | (unsigned) header[2] << 16 | (unsigned) header[3] << 24);
}

#define RAD (M_PI / 180.0)

/*
 * noon: 12:00 UTC of the day, in epoch seconds; midnight: 00:00 UTC of that day; latitude and
 * longitude in degrees (east positive); zenith in degrees. Returns {sunrise, sunset} in epoch
 * seconds. Where the sun stays below the zenith all day both are solar noon; where it stays
 * above, they are twelve hours either side of it.
 */
JNIEXPORT jlongArray JNICALL Java_com_fenmeno_cycling_etc_XmlParser_getArray(JNIEnv *env, jclass cls,
        jlong noon, jlong midnight, jdouble latitude, jdouble longitude, jdouble zenith) {
    double t = ((double) noon / 86400.0 + 2440587.5 - 2451545.0) / 36525.0;
    double l0 = fmod(280.46646 + t * (36000.76983 + t * 0.0003032), 360.0);
    double m = 357.52911 + t * (35999.05029 - 0.0001537 * t);
    double e = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
    double c = sin(m * RAD) * (1.914602 - t * (0.004817 + 0.000014 * t))
            + sin(2 * m * RAD) * (0.019993 - 0.000101 * t) + sin(3 * m * RAD) * 0.000289;
    double omega = 125.04 - 1934.136 * t;
    double lambda = l0 + c - 0.00569 - 0.00478 * sin(omega * RAD);
    double epsilon = 23.0 + (26.0 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60.0) / 60.0
            + 0.00256 * cos(omega * RAD);
    double declination = asin(sin(epsilon * RAD) * sin(lambda * RAD));
    double y = tan(epsilon * RAD / 2) * tan(epsilon * RAD / 2);
    double equation = 4.0 / RAD * (y * sin(2 * l0 * RAD) - 2 * e * sin(m * RAD)
            + 4 * e * y * sin(m * RAD) * cos(2 * l0 * RAD) - 0.5 * y * y * sin(4 * l0 * RAD)
            - 1.25 * e * e * sin(2 * m * RAD));
    double cos_hour = cos(zenith * RAD) / (cos(latitude * RAD) * cos(declination))
            - tan(latitude * RAD) * tan(declination);
    double hour_angle = cos_hour >= 1.0 ? 0.0 : cos_hour <= -1.0 ? 180.0 : acos(cos_hour) / RAD;
    double solar_noon = 720.0 - 4.0 * longitude - equation;
    jlong times[2];
    jlongArray result = (*env)->NewLongArray(env, 2);
    times[0] = midnight + (jlong) floor((solar_noon - 4.0 * hour_angle) * 60.0 + 0.5);
    times[1] = midnight + (jlong) floor((solar_noon + 4.0 * hour_angle) * 60.0 + 0.5);
    (*env)->SetLongArrayRegion(env, result, 0, 2, times);
    return result;
}
