/*
 * Stand-in for libheavenfall.so, the mod engine behind app/HeavenfallNative, which is not part of
 * this project. It is built here with gcc and the JDK's jni.h and does real work on the files it
 * is handed by descriptor:
 *
 *   identify   reads the dump's header (.3ds/.cci NCSD, .cxi NCCH, .cia) and tells its kind
 *              (game, update, xx, other, none), region, encryption, title and revision (the
 *              SHA-256 of its ExeFS).
 *   setInfo    reads a set file (format below) and tells what it needs.
 *   apply      writes the mod's folder at the path it is given: exefs/code.bin, the update's code
 *   (Variant)  (decompressed when its exheader says so) with the set's patches and then the
 *              variant's applied, exheader.bin, and the files the set lists.
 *
 * A set file is text, one key=value a line, after the first line "HFSET 1":
 *   edition=<id>  version=<x.y.z>  region=usa|eur|jpn  needs_newer_app=0|1
 *   xx=0|1  xx_title=<16 hex>  update_title=<16 hex>  update_exefs_sha256=<64 hex or empty>
 *   shared=0|1  shared_size=<bytes>  shared_sha256=<64 hex or empty>
 *   patch=<hex offset>:<hex bytes>   (any number; written over the code)
 *   file=<path in the mod>:<hex bytes>   (any number)
 * A variant set holds only patch= and file= lines after its first line.
 */
#include <jni.h>
#include <errno.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define MEDIA 0x200

/* ---- SHA-256 ---- */

typedef struct { uint32_t h[8]; uint64_t len; uint8_t buf[64]; size_t fill; } sha256;

static const uint32_t K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha_block(sha256 *s, const uint8_t *p) {
    uint32_t w[64], a, b, c, d, e, f, g, h;
    for (int i = 0; i < 16; i++) w[i] = (uint32_t)p[4 * i] << 24 | p[4 * i + 1] << 16 | p[4 * i + 2] << 8 | p[4 * i + 3];
    for (int i = 16; i < 64; i++) {
        uint32_t s0 = ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    a = s->h[0]; b = s->h[1]; c = s->h[2]; d = s->h[3]; e = s->h[4]; f = s->h[5]; g = s->h[6]; h = s->h[7];
    for (int i = 0; i < 64; i++) {
        uint32_t t1 = h + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K[i] + w[i];
        uint32_t t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
        h = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
    }
    s->h[0] += a; s->h[1] += b; s->h[2] += c; s->h[3] += d; s->h[4] += e; s->h[5] += f; s->h[6] += g; s->h[7] += h;
}

static void sha_init(sha256 *s) {
    static const uint32_t init[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a,
                                     0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
    memcpy(s->h, init, sizeof init);
    s->len = 0;
    s->fill = 0;
}

static void sha_add(sha256 *s, const uint8_t *p, size_t n) {
    s->len += n;
    while (n > 0) {
        size_t take = 64 - s->fill < n ? 64 - s->fill : n;
        memcpy(s->buf + s->fill, p, take);
        s->fill += take; p += take; n -= take;
        if (s->fill == 64) { sha_block(s, s->buf); s->fill = 0; }
    }
}

static void sha_hex(sha256 *s, char out[65]) {
    uint64_t bits = s->len * 8;
    uint8_t pad = 0x80, zero = 0, len[8];
    sha_add(s, &pad, 1);
    while (s->fill != 56) sha_add(s, &zero, 1);
    for (int i = 0; i < 8; i++) len[i] = (uint8_t)(bits >> (56 - 8 * i));
    sha_add(s, len, 8);
    for (int i = 0; i < 8; i++) sprintf(out + 8 * i, "%08x", s->h[i]);
}

/* ---- Reading ---- */

static int readat(int fd, void *buf, size_t n, int64_t at) {
    size_t done = 0;
    while (done < n) {
        ssize_t r = pread(fd, (char *)buf + done, n - done, at + done);
        if (r <= 0) return -1;
        done += r;
    }
    return 0;
}

static uint32_t le32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }
static uint64_t le64(const uint8_t *p) { return le32(p) | (uint64_t)le32(p + 4) << 32; }
static uint32_t be32(const uint8_t *p) { return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static uint16_t be16(const uint8_t *p) { return p[0] << 8 | p[1]; }
static int64_t align64(int64_t x) { return (x + 63) / 64 * 64; }

/* What a dump's header says. */
typedef struct {
    int found;          /* an NCCH, or a CIA whose NCCH is encrypted */
    int encrypted;
    uint64_t title;
    int64_t ncch;       /* where the NCCH starts; -1 when it can't be read */
} dump;

static dump look(int fd) {
    dump d = {0, 0, 0, -1};
    uint8_t h[0x200];
    if (readat(fd, h, sizeof h, 0) != 0) return d;
    int64_t at = 0;
    if (memcmp(h + 0x100, "NCSD", 4) == 0) {
        at = (int64_t)le32(h + 0x120) * MEDIA;
    } else if (le32(h) == 0x2020) {
        int64_t tmd = align64(align64(align64(0x2020) + le32(h + 8)) + le32(h + 12));
        int64_t tmdSize = le32(h + 16);
        uint8_t sig[4], rec[0x9C4 + 0x30];
        if (readat(fd, sig, 4, tmd) != 0) return d;
        uint32_t type = be32(sig);
        int64_t base = type == 0x010000 || type == 0x010003 ? 0x240
                : type == 0x010001 || type == 0x010004 ? 0x140
                : type == 0x010002 || type == 0x010005 ? 0x80 : -1;
        if (base < 0 || base + (int64_t)sizeof rec > tmdSize || readat(fd, rec, sizeof rec, tmd + base) != 0) return d;
        at = align64(tmd + tmdSize);
        if (be16(rec + 0x9C4 + 6) & 1) {
            d.found = 1;
            d.encrypted = 1;
            d.title = (uint64_t)be32(rec + 0x4C) << 32 | be32(rec + 0x50);
            return d;
        }
    }
    uint8_t n[0x200];
    if (readat(fd, n, sizeof n, at) != 0 || memcmp(n + 0x100, "NCCH", 4) != 0) return d;
    d.found = 1;
    d.ncch = at;
    d.title = le64(n + 0x118);
    d.encrypted = !(n[0x188 + 7] & 4);
    return d;
}

static const char *region_of(uint64_t title) {
    switch ((uint32_t)title) {
        case 0x00126300: return "usa";
        case 0x00126100: return "eur";
        case 0x0011D700: return "jpn";
        case 0x00197100: return "jpn";
        default: return "unknown";
    }
}

static const char *kind_of(uint64_t title) {
    uint32_t high = (uint32_t)(title >> 32), low = (uint32_t)title;
    if (low == 0x00197100 && high == 0x00040000) return "xx";
    if (low != 0x00126300 && low != 0x00126100 && low != 0x0011D700) return "other";
    return high == 0x00040000 ? "game" : high == 0x0004000E ? "update" : "other";
}

/* The ExeFS of an NCCH: where it starts and its size. */
static int exefs_of(int fd, int64_t ncch, int64_t *at, int64_t *size) {
    uint8_t n[0x200];
    if (readat(fd, n, sizeof n, ncch) != 0) return -1;
    *at = ncch + (int64_t)le32(n + 0x1A0) * MEDIA;
    *size = (int64_t)le32(n + 0x1A4) * MEDIA;
    return 0;
}

static void exefs_hash(int fd, int64_t ncch, char out[65]) {
    int64_t at, size;
    out[0] = 0;
    if (exefs_of(fd, ncch, &at, &size) != 0 || size <= 0 || size > (1 << 28)) return;
    uint8_t *b = malloc(size);
    if (b && readat(fd, b, size, at) == 0) {
        sha256 s;
        sha_init(&s);
        sha_add(&s, b, size);
        sha_hex(&s, out);
    }
    free(b);
}

static jstring answer(JNIEnv *env, const char *text) {
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_io_github_ixvovio_heavenfall_app_HeavenfallNative_nativeIdentify(
        JNIEnv *env, jclass cls, jint fd) {
    char out[512], revision[65] = "";
    dump d = look(fd);
    if (!d.found) {
        snprintf(out, sizeof out, "rc=0\nkind=none\nregion=unknown\nencrypted=0\ntitle=0000000000000000\nrevision=\n");
        return answer(env, out);
    }
    if (!d.encrypted) exefs_hash(fd, d.ncch, revision);
    snprintf(out, sizeof out, "rc=0\nkind=%s\nregion=%s\nencrypted=%d\ntitle=%016llX\nrevision=%s\n",
             kind_of(d.title), region_of(d.title), d.encrypted, (unsigned long long)d.title, revision);
    return answer(env, out);
}

/* ---- Sets ---- */

typedef struct {
    char *text;   /* the whole file */
    int ok;
    char edition[64], version[32], region[16], xx_title[17], update_title[17];
    char update_exefs[65], shared_sha[65];
    int newer, xx, shared, files;
    long long shared_size;
} set;

static char *read_all(int fd, int64_t *size) {
    struct stat st;
    if (fstat(fd, &st) != 0 || st.st_size > (1 << 26)) return NULL;
    char *b = malloc(st.st_size + 1);
    if (!b || readat(fd, b, st.st_size, 0) != 0) { free(b); return NULL; }
    b[st.st_size] = 0;
    *size = st.st_size;
    return b;
}

static void copy_value(char *into, size_t room, const char *value) {
    snprintf(into, room, "%s", value);
}

static set read_set(int fd, int variant) {
    set s;
    memset(&s, 0, sizeof s);
    int64_t size;
    s.text = read_all(fd, &size);
    if (!s.text || strncmp(s.text, "HFSET 1\n", 8) != 0) return s;
    s.ok = 1;
    char *lines = strdup(s.text), *save = NULL;
    for (char *line = strtok_r(lines + 8, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        char *eq = strchr(line, '=');
        if (!eq) { s.ok = 0; continue; }
        *eq = 0;
        const char *k = line, *v = eq + 1;
        if (!strcmp(k, "file")) s.files++;
        else if (!strcmp(k, "patch")) continue;
        else if (variant) s.ok = 0;
        else if (!strcmp(k, "edition")) copy_value(s.edition, sizeof s.edition, v);
        else if (!strcmp(k, "version")) copy_value(s.version, sizeof s.version, v);
        else if (!strcmp(k, "region")) copy_value(s.region, sizeof s.region, v);
        else if (!strcmp(k, "needs_newer_app")) s.newer = atoi(v);
        else if (!strcmp(k, "xx")) s.xx = atoi(v);
        else if (!strcmp(k, "xx_title")) copy_value(s.xx_title, sizeof s.xx_title, v);
        else if (!strcmp(k, "update_title")) copy_value(s.update_title, sizeof s.update_title, v);
        else if (!strcmp(k, "update_exefs_sha256")) copy_value(s.update_exefs, sizeof s.update_exefs, v);
        else if (!strcmp(k, "shared")) s.shared = atoi(v);
        else if (!strcmp(k, "shared_size")) s.shared_size = atoll(v);
        else if (!strcmp(k, "shared_sha256")) copy_value(s.shared_sha, sizeof s.shared_sha, v);
    }
    free(lines);
    if (!variant && (!s.version[0] || !s.update_title[0])) s.ok = 0;
    return s;
}

JNIEXPORT jstring JNICALL Java_io_github_ixvovio_heavenfall_app_HeavenfallNative_nativeSetInfo(
        JNIEnv *env, jclass cls, jint fd) {
    char out[1024];
    set s = read_set(fd, 0);
    snprintf(out, sizeof out,
             "rc=%d\nformat=1\nneeds_newer_app=%d\nregion=%s\nedition=%s\nversion=%s\nxx=%d\n"
             "xx_title=%s\nxx_romfs_sha256=\nshared=%d\nshared_size=%lld\nshared_sha256=%s\nupdate=%d\n"
             "update_title=%s\nupdate_exefs_sha256=%s\ncheats=0\nfiles=%d\n",
             s.ok ? 0 : -6, s.newer, s.region[0] ? s.region : "unknown", s.edition, s.version, s.xx,
             s.xx_title[0] ? s.xx_title : "0000000000000000", s.shared, s.shared_size, s.shared_sha,
             s.ok ? 1 : 0, s.update_title[0] ? s.update_title : "0000000000000000", s.update_exefs, s.files);
    free(s.text);
    return answer(env, out);
}

/* ---- Apply ---- */

static int hexval(char c) {
    return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
}

/* Decodes hex into out (room bytes at most); the bytes, or -1. */
static long unhex(const char *hex, uint8_t *out, long room) {
    long n = 0;
    for (; hex[0] && hex[1]; hex += 2) {
        int hi = hexval(hex[0]), lo = hexval(hex[1]);
        if (hi < 0 || lo < 0 || n >= room) return -1;
        out[n++] = (uint8_t)(hi << 4 | lo);
    }
    return hex[0] ? -1 : n;
}

/* The ExeFS code's backward LZ, undone from the end; NULL when it is damaged. */
static uint8_t *decompress(const uint8_t *in, size_t size, size_t *out_size) {
    if (size < 8) return NULL;
    uint32_t bounds = le32(in + size - 8), extra = le32(in + size - 4);
    if ((bounds >> 24) > size || (bounds & 0xFFFFFF) > size) return NULL;
    size_t index = size - (bounds >> 24), stop = size - (bounds & 0xFFFFFF);
    size_t total = size + extra, at = total;
    uint8_t *out = malloc(total);
    if (!out) return NULL;
    memcpy(out, in, size);
    while (index > stop) {
        uint8_t control = in[--index];
        for (int bit = 0; bit < 8 && index > stop; bit++, control <<= 1) {
            if (!(control & 0x80)) {
                if (at < 1) goto bad;
                out[--at] = in[--index];
                continue;
            }
            if (index < stop + 2) goto bad;
            index -= 2;
            uint32_t pair = in[index] | in[index + 1] << 8;
            size_t length = ((pair >> 12) & 15) + 3, distance = (pair & 0xFFF) + 2;
            if (at < length) goto bad;
            for (size_t j = 0; j < length; j++) {
                if (at + distance >= total) goto bad;
                out[at - 1] = out[at + distance];
                at--;
            }
        }
    }
    *out_size = total;
    return out;
bad:
    free(out);
    return NULL;
}

static int make_dirs(const char *path) {
    char buf[4096];
    snprintf(buf, sizeof buf, "%s", path);
    for (char *p = buf + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            if (mkdir(buf, 0700) != 0 && errno != EEXIST) return -1;
            *p = '/';
        }
    }
    return 0;
}

static int write_file(const char *path, const uint8_t *data, size_t n) {
    if (make_dirs(path) != 0) return -1;
    FILE *f = fopen(path, "wb");
    if (!f) return -1;
    size_t w = fwrite(data, 1, n, f);
    return fclose(f) == 0 && w == n ? 0 : -1;
}

/* Applies a set's patch= lines to the code, and writes its file= lines under dir. */
static int apply_lines(char *text, uint8_t *code, size_t size, const char *dir, int *files, long long *bytes) {
    char *copy = strdup(text), *save = NULL;
    int rc = 0;
    for (char *line = strtok_r(copy + 8, "\n", &save); line && rc == 0; line = strtok_r(NULL, "\n", &save)) {
        int patch = !strncmp(line, "patch=", 6), file = !strncmp(line, "file=", 5);
        if (!patch && !file) continue;
        char *colon = strchr(line, ':');
        if (!colon) { rc = -6; break; }
        *colon = 0;
        long room = (long)strlen(colon + 1) / 2 + 1;
        uint8_t *data = malloc(room);
        long n = data ? unhex(colon + 1, data, room) : -1;
        if (n < 0) rc = -6;
        else if (patch) {
            unsigned long long offset = strtoull(line + 6, NULL, 16);
            if (offset + n > size) rc = -5;
            else memcpy(code + offset, data, n);
        } else {
            const char *name = line + 5;
            char path[4096];
            if (name[0] == '/' || strstr(name, "..")) rc = -4;
            else {
                snprintf(path, sizeof path, "%s/%s", dir, name);
                if (write_file(path, data, n) != 0) rc = -106;
                else { (*files)++; *bytes += n; }
            }
        }
        free(data);
    }
    free(copy);
    return rc;
}

static jstring applied(JNIEnv *env, int rc, int stage, int err, const char *path, int files, long long bytes,
                       const char *code_sha) {
    char out[4400];
    snprintf(out, sizeof out, "rc=%d\nstage=%d\nerrno=%d\nsource=%d\npath=%s\nfiles=%d\nbytes=%lld\ncode_sha256=%s\n",
             rc, stage, err, stage, path, files, bytes, code_sha);
    return answer(env, out);
}

static int cancelled(JNIEnv *env, jobject sink, long long done, long long total) {
    if (!sink) return 0;
    jclass c = (*env)->GetObjectClass(env, sink);
    jmethodID update = (*env)->GetMethodID(env, c, "update", "(JJ)Z");
    return update && (*env)->CallBooleanMethod(env, sink, update, (jlong)done, (jlong)total);
}

static jstring apply(JNIEnv *env, int set_fd, int variant_fd, int game, int update, int xx, int shared,
                     jbyteArray out, jboolean verify, jobject sink) {
    char dir[4096] = "", code_sha[65] = "";
    jsize n = (*env)->GetArrayLength(env, out);
    if (n <= 0 || n >= (jsize)sizeof dir) return applied(env, -1, 5, 0, "", 0, 0, "");
    (*env)->GetByteArrayRegion(env, out, 0, n, (jbyte *)dir);
    dir[n] = 0;
    int files = 0;
    long long bytes = 0;
    const long long steps = 5;

    set s = read_set(set_fd, 0), v = {0};
    jstring result = NULL;
#define FAIL(rc, stage) do { result = applied(env, rc, stage, 0, dir, files, bytes, ""); goto done; } while (0)
    if (!s.ok) FAIL(-6, 0);
    if (s.newer) FAIL(-100, 0);
    if (variant_fd >= 0) {
        v = read_set(variant_fd, 1);
        if (!v.ok) FAIL(-6, 0);
    }
    if (cancelled(env, sink, 1, steps)) FAIL(-7, 5);

    dump g = look(game);
    if (!g.found) FAIL(-6, 1);
    if (g.encrypted) FAIL(-8, 1);
    if (strcmp(kind_of(g.title), "game") || strcmp(region_of(g.title), "usa")) FAIL(-9, 1);

    dump u = look(update);
    if (!u.found) FAIL(-13, 2);
    if (u.encrypted) FAIL(-8, 2);
    if (strcmp(kind_of(u.title), "update")) FAIL(-14, 2);
    if (verify && s.update_exefs[0]) {
        char hash[65];
        exefs_hash(update, u.ncch, hash);
        if (strcasecmp(hash, s.update_exefs)) FAIL(-15, 2);
    }
    if (s.xx && xx < 0) FAIL(-103, 3);
    if (s.xx) {
        dump x = look(xx);
        if (!x.found || strcmp(kind_of(x.title), "xx")) FAIL(-6, 3);
        if (x.encrypted) FAIL(-8, 3);
    }
    if (s.shared) {
        int64_t size;
        char *data = shared < 0 ? NULL : read_all(shared, &size);
        if (!data) FAIL(-104, 4);
        sha256 h;
        char hex[65];
        sha_init(&h);
        sha_add(&h, (uint8_t *)data, size);
        sha_hex(&h, hex);
        free(data);
        if ((s.shared_size && size != s.shared_size) || (s.shared_sha[0] && strcasecmp(hex, s.shared_sha))) FAIL(-11, 4);
    }
    if (cancelled(env, sink, 2, steps)) FAIL(-7, 5);

    /* The update's code and exheader. */
    uint8_t n0[0x200];
    if (readat(update, n0, sizeof n0, u.ncch) != 0) FAIL(-105, 2);
    uint32_t exsize = le32(n0 + 0x180);
    if (exsize < 0x208 || exsize > 0x800) FAIL(-6, 2);
    uint8_t exheader[0x800];
    if (readat(update, exheader, exsize, u.ncch + 0x200) != 0) FAIL(-105, 2);
    int64_t exefs, exefs_size;
    uint8_t names[0x200], *code = NULL;
    size_t code_size = 0;
    if (exefs_of(update, u.ncch, &exefs, &exefs_size) != 0 || readat(update, names, sizeof names, exefs) != 0) FAIL(-105, 2);
    for (int i = 0; i < 10 && !code; i++) {
        if (memcmp(names + 16 * i, ".code\0", 6) != 0) continue;
        uint32_t at = le32(names + 16 * i + 8), size = le32(names + 16 * i + 12);
        uint8_t *raw = malloc(size ? size : 1);
        if (!raw || readat(update, raw, size, exefs + 0x200 + at) != 0) { free(raw); FAIL(-105, 2); }
        if (exheader[0xD] & 1) {
            code = decompress(raw, size, &code_size);
            free(raw);
            if (!code) FAIL(-12, 2);
            exheader[0xD] &= ~1;
        } else {
            code = raw;
            code_size = size;
        }
    }
    if (!code) FAIL(-14, 2);
    if (cancelled(env, sink, 3, steps)) { free(code); FAIL(-7, 5); }

    int rc = apply_lines(s.text, code, code_size, dir, &files, &bytes);
    if (rc == 0 && v.text) rc = apply_lines(v.text, code, code_size, dir, &files, &bytes);
    if (rc != 0) { free(code); FAIL(rc, 0); }
    char path[4200];
    snprintf(path, sizeof path, "%s/exefs/code.bin", dir);
    if (write_file(path, code, code_size) != 0) { free(code); FAIL(-106, 5); }
    snprintf(path, sizeof path, "%s/exheader.bin", dir);
    if (write_file(path, exheader, exsize) != 0) { free(code); FAIL(-106, 5); }
    files += 2;
    bytes += code_size + exsize;
    sha256 h;
    sha_init(&h);
    sha_add(&h, code, code_size);
    sha_hex(&h, code_sha);
    free(code);
    if (cancelled(env, sink, steps, steps)) FAIL(-7, 5);
    result = applied(env, 0, 5, 0, dir, files, bytes, code_sha);
done:
    free(s.text);
    free(v.text);
    return result;
#undef FAIL
}

JNIEXPORT jstring JNICALL Java_io_github_ixvovio_heavenfall_app_HeavenfallNative_nativeApply(
        JNIEnv *env, jclass cls, jint set, jint game, jint update, jint xx, jint shared, jbyteArray out,
        jboolean verify, jobject sink) {
    return apply(env, set, -1, game, update, xx, shared, out, verify, sink);
}

JNIEXPORT jstring JNICALL Java_io_github_ixvovio_heavenfall_app_HeavenfallNative_nativeApplyVariant(
        JNIEnv *env, jclass cls, jint set, jint variant, jint game, jint update, jint xx, jint shared,
        jbyteArray out, jboolean verify, jobject sink) {
    return apply(env, set, variant, game, update, xx, shared, out, verify, sink);
}
