/*
 * applypatch.c - JNI library "applypatch" for com.galtenor.open.DownloadComponentService.
 *
 * Implements upgradeByPatch(): applies a classic bsdiff patch ("BSDIFF40" format, as written
 * by `bsdiff old new patch`) to an old file and writes the result to a new file.
 *
 * Patch layout:
 *   0   8  magic "BSDIFF40"
 *   8   8  length of the bzip2-compressed ctrl block  (offtin-encoded)
 *   16  8  length of the bzip2-compressed diff block  (offtin-encoded)
 *   24  8  size of the new file                       (offtin-encoded)
 *   32  ..  ctrl block, diff block, extra block (each a bzip2 stream; extra runs to the end)
 * The ctrl stream is a list of (add, copy, seek) triples of offtin-encoded numbers: "add" bytes
 * of the diff stream are added to the old data at the current old position, then "copy" bytes
 * of the extra stream are copied verbatim, then the old position moves by "seek".
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libapplypatch.so applypatch.c -lbz2
 */
#include <jni.h>
#include <bzlib.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HEADER_SIZE 32
/* Upper bound for sizes and positions; keeps all int64 arithmetic below free of overflow. */
#define POS_LIMIT (INT64_C(1) << 62)

/* Decode an 8-byte little-endian sign-magnitude integer (sign in the top bit of byte 7). */
static int64_t offtin(const unsigned char *b)
{
    uint64_t v = b[7] & 0x7f;
    int i;

    for (i = 6; i >= 0; i--)
        v = (v << 8) | b[i];
    return (b[7] & 0x80) ? -(int64_t)v : (int64_t)v;
}

/* Read a whole file into a malloc'd buffer. Returns 0 on failure. */
static int read_whole_file(const char *path, unsigned char **buf, int64_t *len)
{
    FILE *f = fopen(path, "rb");
    long size;
    unsigned char *p = NULL;

    if (f == NULL)
        return 0;
    if (fseek(f, 0, SEEK_END) != 0 || (size = ftell(f)) < 0 || fseek(f, 0, SEEK_SET) != 0
            || (int64_t)size >= POS_LIMIT || (p = malloc((size_t)size + 1)) == NULL
            || fread(p, 1, (size_t)size, f) != (size_t)size) {
        free(p);
        fclose(f);
        return 0;
    }
    fclose(f);
    *buf = p;
    *len = size;
    return 1;
}

/* An in-memory bzip2 stream being decompressed. */
typedef struct {
    bz_stream bz;
    int ended;          /* BZ_STREAM_END has been seen */
} stream;

/* Start decompressing the bzip2 stream in data[0..len). */
static int bz_open(stream *s, const unsigned char *data, int64_t len)
{
    memset(s, 0, sizeof(*s));
    if (len < 0 || (uint64_t)len > UINT32_MAX || BZ2_bzDecompressInit(&s->bz, 0, 0) != BZ_OK)
        return 0;
    s->bz.next_in = (char *)data;
    s->bz.avail_in = (unsigned int)len;
    return 1;
}

/* Decompress exactly n bytes into out. Returns 0 if the stream is corrupt or too short. */
static int bz_read(stream *s, unsigned char *out, int64_t n)
{
    while (n > 0) {
        unsigned int chunk = n > (int64_t)0x40000000 ? 0x40000000u : (unsigned int)n;
        int ret;

        if (s->ended)               /* stream ended early */
            return 0;
        s->bz.next_out = (char *)out;
        s->bz.avail_out = chunk;
        while (s->bz.avail_out > 0) {
            unsigned int before = s->bz.avail_out;

            ret = BZ2_bzDecompress(&s->bz);
            if (ret == BZ_STREAM_END) {
                s->ended = 1;
                break;
            }
            if (ret != BZ_OK || (s->bz.avail_in == 0 && s->bz.avail_out == before))
                return 0;
        }
        if (s->bz.avail_out > 0)    /* stream ended early */
            return 0;
        out += chunk;
        n -= chunk;
    }
    return 1;
}

/*
 * Check that the stream ends cleanly right here: no data left over, and the end-of-stream
 * marker and combined CRC are present and valid (catches a truncated or damaged tail).
 */
static int bz_finish(stream *s)
{
    char c;
    int ret;

    while (!s->ended) {
        unsigned int before = s->bz.avail_in;

        s->bz.next_out = &c;
        s->bz.avail_out = 1;
        ret = BZ2_bzDecompress(&s->bz);
        if (ret == BZ_STREAM_END)
            s->ended = 1;
        else if (ret != BZ_OK || (s->bz.avail_in == 0 && before == 0))
            return 0;
        if (s->bz.avail_out == 0)   /* more data than the ctrl triples used */
            return 0;
    }
    return 1;
}

/* Move the old-file position by delta, refusing absurd values. */
static int seek_old(int64_t *pos, int64_t delta)
{
    if (delta <= -POS_LIMIT || delta >= POS_LIMIT)
        return 0;
    *pos += delta;      /* |*pos| <= POS_LIMIT and |delta| < POS_LIMIT: no overflow */
    return *pos >= -POS_LIMIT && *pos <= POS_LIMIT;
}

/*
 * Apply the patch held in patch[0..patchlen) to old[0..oldlen).
 * On success returns 1 and stores a malloc'd buffer with the new file in *out / *outlen.
 */
static int bspatch_mem(const unsigned char *old, int64_t oldlen,
                       const unsigned char *patch, int64_t patchlen,
                       unsigned char **out, int64_t *outlen)
{
    stream ctrl, diff, extra;
    int64_t ctrllen, difflen, newlen, newpos = 0, oldpos = 0;
    unsigned char *newbuf = NULL, buf[24];
    int ok = 0, opened = 0;

    if (patchlen < HEADER_SIZE || memcmp(patch, "BSDIFF40", 8) != 0)
        return 0;
    ctrllen = offtin(patch + 8);
    difflen = offtin(patch + 16);
    newlen = offtin(patch + 24);
    if (ctrllen < 0 || difflen < 0 || newlen < 0 || newlen >= POS_LIMIT
            || ctrllen > patchlen - HEADER_SIZE
            || difflen > patchlen - HEADER_SIZE - ctrllen
            || (uint64_t)newlen >= (uint64_t)SIZE_MAX)
        return 0;

    if (!bz_open(&ctrl, patch + HEADER_SIZE, ctrllen))
        return 0;
    opened = 1;
    if (!bz_open(&diff, patch + HEADER_SIZE + ctrllen, difflen))
        goto done;
    opened = 2;
    if (!bz_open(&extra, patch + HEADER_SIZE + ctrllen + difflen,
                 patchlen - HEADER_SIZE - ctrllen - difflen))
        goto done;
    opened = 3;

    if ((newbuf = malloc((size_t)newlen + 1)) == NULL)
        goto done;

    while (newpos < newlen) {
        int64_t add, copy, seek, i, from, to;

        if (!bz_read(&ctrl, buf, 24))
            goto done;
        add = offtin(buf);
        copy = offtin(buf + 8);
        seek = offtin(buf + 16);
        if (add < 0 || copy < 0 || add > newlen - newpos || copy > newlen - newpos - add)
            goto done;

        /* diff bytes are added to the old bytes at oldpos (where oldpos is inside old) */
        if (!bz_read(&diff, newbuf + newpos, add))
            goto done;
        from = oldpos < 0 ? -oldpos : 0;
        to = oldlen - oldpos < add ? oldlen - oldpos : add;
        for (i = from; i < to; i++)
            newbuf[newpos + i] += old[oldpos + i];
        newpos += add;

        /* extra bytes are copied as they are */
        if (!bz_read(&extra, newbuf + newpos, copy))
            goto done;
        newpos += copy;

        if (!seek_old(&oldpos, add) || !seek_old(&oldpos, seek))
            goto done;
    }
    ok = bz_finish(&ctrl) && bz_finish(&diff) && bz_finish(&extra);

done:
    if (opened >= 1)
        BZ2_bzDecompressEnd(&ctrl.bz);
    if (opened >= 2)
        BZ2_bzDecompressEnd(&diff.bz);
    if (opened >= 3)
        BZ2_bzDecompressEnd(&extra.bz);
    if (!ok) {
        free(newbuf);
        return 0;
    }
    *out = newbuf;
    *outlen = newlen;
    return 1;
}

/* Write buf to path; on any error the partly written file is removed. */
static int write_whole_file(const char *path, const unsigned char *buf, int64_t len)
{
    FILE *f = fopen(path, "wb");
    int ok;

    if (f == NULL)
        return 0;
    ok = fwrite(buf, 1, (size_t)len, f) == (size_t)len;
    ok = (fclose(f) == 0) && ok;
    if (!ok)
        remove(path);
    return ok;
}

/*
 * public native boolean upgradeByPatch(String origApk, String omd5, String newFile,
 *                                      String nmd5, String patchPath, int flag);
 *
 * omd5, nmd5 and flag are unused here: the Java caller verifies the md5 of origApk before
 * the call and the md5 of newFile after it, so this function only applies the patch.
 */
JNIEXPORT jboolean JNICALL
Java_com_galtenor_open_DownloadComponentService_upgradeByPatch(JNIEnv *env, jobject thiz,
        jstring origApk, jstring omd5, jstring newFile, jstring nmd5, jstring patchPath,
        jint flag)
{
    const char *oldpath = NULL, *newpath = NULL, *patchpath = NULL;
    unsigned char *old = NULL, *patch = NULL, *newbuf = NULL;
    int64_t oldlen, patchlen, newlen;
    int ok = 0;

    (void)thiz; (void)omd5; (void)nmd5; (void)flag;
    if (origApk == NULL || newFile == NULL || patchPath == NULL)
        return JNI_FALSE;
    oldpath = (*env)->GetStringUTFChars(env, origApk, NULL);
    newpath = (*env)->GetStringUTFChars(env, newFile, NULL);
    patchpath = (*env)->GetStringUTFChars(env, patchPath, NULL);

    if (oldpath != NULL && newpath != NULL && patchpath != NULL
            && read_whole_file(oldpath, &old, &oldlen)
            && read_whole_file(patchpath, &patch, &patchlen)
            && bspatch_mem(old, oldlen, patch, patchlen, &newbuf, &newlen))
        ok = write_whole_file(newpath, newbuf, newlen);

    free(old);
    free(patch);
    free(newbuf);
    if (oldpath != NULL)
        (*env)->ReleaseStringUTFChars(env, origApk, oldpath);
    if (newpath != NULL)
        (*env)->ReleaseStringUTFChars(env, newFile, newpath);
    if (patchpath != NULL)
        (*env)->ReleaseStringUTFChars(env, patchPath, patchpath);
    return ok ? JNI_TRUE : JNI_FALSE;
}
