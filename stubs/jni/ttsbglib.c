/*
 * ttsbglib.c - stand-in for the missing native speech renderer "ttsbglib".
 *
 * Used by com.priravio.classes.TTSbg (loaded in its static block), whose single native
 *     static long makeWav(String vl, long pos, String dstName, String langName)
 * is called by Navigation_UI.renderBGWav / renderBGWavTest and by the render queue in
 * Navigation_Route as
 *     makeWav(text, locale, OFRM.Path + "/", OFRM.Path + "/" + file)   (absolute output path)
 *     makeWav(text, locale, OFRM.Path + "/", file)                     (bare file name)
 * i.e. vl = text to speak, pos = the UI locale number, dstName = the voice/data directory and
 * langName = the output file (joined with dstName when it is not absolute). 0 means success.
 *
 * Instead of speech it writes a valid PCM WAV file (RIFF, mono, 16-bit, 16000 Hz) holding
 * 60 ms of audio per character of the text: a quiet tone for every visible character (pitch
 * taken from the character and the locale), silence for spaces. The file is written under a
 * temporary name and renamed into place, so a reader never sees a half-written file.
 *
 * Return values: 0 written; 1 the file could not be created or written; 2 bad arguments
 * (no text, or no usable output path).
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

#define RATE         16000
#define MS_PER_CHAR  60
#define SAMPLES_PER_CHAR (RATE * MS_PER_CHAR / 1000)
#define MAX_CHARS    20000          /* 20 minutes of audio at most */
#define AMPLITUDE    3000.0         /* about -21 dBFS: quiet */
#define FADE         80             /* 5 ms fade in/out per character, no clicks */

static void put_le(unsigned char *p, unsigned long v, int bytes)
{
    int i;
    for (i = 0; i < bytes; i++) p[i] = (unsigned char)((v >> (8 * i)) & 0xff);
}

static int write_header(FILE *f, unsigned long data_bytes)
{
    unsigned char h[44];
    memcpy(h, "RIFF", 4);      put_le(h + 4, 36 + data_bytes, 4);
    memcpy(h + 8, "WAVEfmt ", 8);
    put_le(h + 16, 16, 4);     /* fmt chunk size */
    put_le(h + 20, 1, 2);      /* PCM */
    put_le(h + 22, 1, 2);      /* mono */
    put_le(h + 24, RATE, 4);
    put_le(h + 28, RATE * 2, 4); /* byte rate */
    put_le(h + 32, 2, 2);      /* block align */
    put_le(h + 34, 16, 2);     /* bits per sample */
    memcpy(h + 36, "data", 4); put_le(h + 40, data_bytes, 4);
    return fwrite(h, 1, sizeof h, f) == sizeof h ? 0 : -1;
}

/* Number of characters (UTF-8 code points) in s, capped at MAX_CHARS. */
static long count_chars(const char *s)
{
    long n = 0;
    for (; *s && n < MAX_CHARS; s++)
        if (((unsigned char)*s & 0xc0) != 0x80) n++;
    return n;
}

static int write_char(FILE *f, unsigned int cp, long locale)
{
    unsigned char buf[SAMPLES_PER_CHAR * 2];
    int silent = (cp == ' ' || cp == '\t' || cp == '\n' || cp == '\r');
    double freq = 180.0 + (double)(cp % 24) * 15.0 + (double)((unsigned long)locale % 8) * 10.0;
    int i;
    for (i = 0; i < SAMPLES_PER_CHAR; i++) {
        double env = 1.0, v = 0.0;
        long s;
        if (i < FADE) env = (double)i / FADE;
        else if (i > SAMPLES_PER_CHAR - FADE) env = (double)(SAMPLES_PER_CHAR - i) / FADE;
        if (!silent) v = AMPLITUDE * env * sin(2.0 * M_PI * freq * (double)i / RATE);
        s = lround(v);
        put_le(buf + 2 * i, (unsigned long)(s & 0xffff), 2);
    }
    return fwrite(buf, 1, sizeof buf, f) == sizeof buf ? 0 : -1;
}

/* Decodes one UTF-8 code point (loosely) and advances *s. */
static unsigned int next_cp(const char **s)
{
    const unsigned char *p = (const unsigned char *)*s;
    unsigned int cp = *p++;
    if (cp >= 0xc0) {
        int more = cp >= 0xf0 ? 3 : cp >= 0xe0 ? 2 : 1;
        cp &= 0x3f >> more;
        while (more-- > 0 && (*p & 0xc0) == 0x80) cp = (cp << 6) | (*p++ & 0x3f);
    }
    *s = (const char *)p;
    return cp;
}

static long render(const char *text, long locale, const char *path)
{
    size_t plen = strlen(path);
    char *tmp = malloc(plen + 8);
    long n = count_chars(text), i;
    FILE *f;
    int err = 0;
    if (!tmp) return 1;
    memcpy(tmp, path, plen);
    memcpy(tmp + plen, ".part", 6);
    f = fopen(tmp, "wb");
    if (!f) { free(tmp); return 1; }
    err |= write_header(f, (unsigned long)n * SAMPLES_PER_CHAR * 2);
    for (i = 0; i < n && !err; i++) err |= write_char(f, next_cp(&text), locale);
    if (fclose(f) != 0) err = -1;
    if (!err && rename(tmp, path) != 0) err = -1;
    if (err) remove(tmp);
    free(tmp);
    return err ? 1 : 0;
}

JNIEXPORT jlong JNICALL Java_com_priravio_classes_TTSbg_makeWav(JNIEnv *env, jclass cls,
        jstring vl, jlong pos, jstring dstName, jstring langName)
{
    const char *text = NULL, *dir = NULL, *file = NULL;
    char *path = NULL;
    long rc = 2;
    (void)cls;
    if (vl) text = (*env)->GetStringUTFChars(env, vl, NULL);
    if (dstName) dir = (*env)->GetStringUTFChars(env, dstName, NULL);
    if (langName) file = (*env)->GetStringUTFChars(env, langName, NULL);
    if (text) {
        size_t dl = dir ? strlen(dir) : 0, fl = file ? strlen(file) : 0;
        path = malloc(dl + fl + 2);
        if (!path) rc = 1;
        else if (fl > 0 && (file[0] == '/' || dl == 0)) {
            memcpy(path, file, fl + 1);                      /* absolute (or no directory) */
        } else if (fl > 0) {                                 /* bare name: directory + name */
            memcpy(path, dir, dl);
            if (dir[dl - 1] != '/') path[dl++] = '/';
            memcpy(path + dl, file, fl + 1);
        } else if (dl > 0 && dir[dl - 1] != '/') {
            memcpy(path, dir, dl + 1);                       /* no file name: dstName is the file */
        } else {
            free(path);
            path = NULL;
        }
        if (path) rc = render(text, (long)pos, path);
    }
    free(path);
    if (text) (*env)->ReleaseStringUTFChars(env, vl, text);
    if (dir) (*env)->ReleaseStringUTFChars(env, dstName, dir);
    if (file) (*env)->ReleaseStringUTFChars(env, langName, file);
    return (jlong)rc;
}
