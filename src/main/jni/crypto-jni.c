/*
 * crypto-jni: the native crypto that GFOperation declares, on OpenSSL 3.
 * RSA 2048 (SPKI / PKCS#8 PEM), OAEP encryption, SHA-256 signatures, AES-256-CBC,
 * and password blobs: salt(16) | iv(16) | AES-256-CBC ciphertext | HMAC-SHA256(32) over the rest,
 * with the AES and MAC keys from PBKDF2-HMAC-SHA256 of the password and salt.
 * Every function returns null (false for verify) on failure.
 */
#include <jni.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rsa.h>
#include <openssl/rand.h>
#include <openssl/hmac.h>
#include <openssl/crypto.h>

#define FN(name) Java_com_rallerex_cyphr_comm_operations_GFOperation_##name

#define SALT_LEN 16
#define IV_LEN 16
#define MAC_LEN 32
#define PBKDF2_ITER 10000

static jbyteArray to_java(JNIEnv *env, const unsigned char *buf, int len) {
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) buf);
    return out;
}

/* Copies a Java byte array into a malloc'ed buffer (at least 1 byte); sets *len. */
static unsigned char *from_java(JNIEnv *env, jbyteArray arr, int *len) {
    if (!arr) return NULL;
    *len = (*env)->GetArrayLength(env, arr);
    unsigned char *buf = OPENSSL_malloc(*len + 1);
    if (buf) (*env)->GetByteArrayRegion(env, arr, 0, *len, (jbyte *) buf);
    return buf;
}

static EVP_PKEY *load_key(JNIEnv *env, jstring pem, int priv) {
    if (!pem) return NULL;
    const char *s = (*env)->GetStringUTFChars(env, pem, NULL);
    if (!s) return NULL;
    BIO *bio = BIO_new_mem_buf(s, -1);
    EVP_PKEY *key = priv ? PEM_read_bio_PrivateKey(bio, NULL, NULL, NULL)
                         : PEM_read_bio_PUBKEY(bio, NULL, NULL, NULL);
    BIO_free(bio);
    (*env)->ReleaseStringUTFChars(env, pem, s);
    return key;
}

static jstring bio_to_string(JNIEnv *env, BIO *bio) {
    char *data;
    long n = BIO_get_mem_data(bio, &data);
    char *s = OPENSSL_malloc(n + 1);
    if (!s) return NULL;
    memcpy(s, data, n);
    s[n] = 0;
    jstring out = (*env)->NewStringUTF(env, s);
    OPENSSL_free(s);
    return out;
}

JNIEXPORT jobjectArray JNICALL FN(createRsaKeys)(JNIEnv *env, jclass cls) {
    jobjectArray out = NULL;
    EVP_PKEY *key = EVP_RSA_gen(2048);
    BIO *pub = BIO_new(BIO_s_mem()), *priv = BIO_new(BIO_s_mem());
    if (key && pub && priv && PEM_write_bio_PUBKEY(pub, key)
            && PEM_write_bio_PrivateKey(priv, key, NULL, NULL, 0, NULL, NULL)) {
        out = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
        if (out) {
            (*env)->SetObjectArrayElement(env, out, 0, bio_to_string(env, pub));
            (*env)->SetObjectArrayElement(env, out, 1, bio_to_string(env, priv));
        }
    }
    BIO_free(pub);
    BIO_free(priv);
    EVP_PKEY_free(key);
    return out;
}

/* OAEP encrypt (enc=1) or decrypt (enc=0) with the PEM key. */
static jbyteArray rsa_crypt(JNIEnv *env, jbyteArray data, jstring pem, int enc) {
    jbyteArray out = NULL;
    int len = 0;
    size_t outlen = 0;
    unsigned char *in = from_java(env, data, &len), *buf = NULL;
    EVP_PKEY *key = load_key(env, pem, !enc);
    EVP_PKEY_CTX *ctx = key ? EVP_PKEY_CTX_new(key, NULL) : NULL;
    if (in && ctx && (enc ? EVP_PKEY_encrypt_init(ctx) : EVP_PKEY_decrypt_init(ctx)) > 0
            && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_OAEP_PADDING) > 0
            && (enc ? EVP_PKEY_encrypt(ctx, NULL, &outlen, in, len)
                    : EVP_PKEY_decrypt(ctx, NULL, &outlen, in, len)) > 0
            && (buf = OPENSSL_malloc(outlen + 1)) != NULL
            && (enc ? EVP_PKEY_encrypt(ctx, buf, &outlen, in, len)
                    : EVP_PKEY_decrypt(ctx, buf, &outlen, in, len)) > 0) {
        out = to_java(env, buf, (int) outlen);
    }
    OPENSSL_free(buf);
    OPENSSL_free(in);
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(key);
    return out;
}

JNIEXPORT jbyteArray JNICALL FN(encryptRsa)(JNIEnv *env, jclass cls, jbyteArray data, jstring pem) {
    return rsa_crypt(env, data, pem, 1);
}

JNIEXPORT jbyteArray JNICALL FN(decryptRsa)(JNIEnv *env, jclass cls, jbyteArray data, jstring pem) {
    return rsa_crypt(env, data, pem, 0);
}

JNIEXPORT jbyteArray JNICALL FN(signDataRsa)(JNIEnv *env, jclass cls, jbyteArray data, jstring pem) {
    jbyteArray out = NULL;
    int len = 0;
    size_t siglen = 0;
    unsigned char *in = from_java(env, data, &len), *sig = NULL;
    EVP_PKEY *key = load_key(env, pem, 1);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    if (in && key && ctx && EVP_DigestSignInit(ctx, NULL, EVP_sha256(), NULL, key) > 0
            && EVP_DigestSign(ctx, NULL, &siglen, in, len) > 0
            && (sig = OPENSSL_malloc(siglen)) != NULL
            && EVP_DigestSign(ctx, sig, &siglen, in, len) > 0) {
        out = to_java(env, sig, (int) siglen);
    }
    OPENSSL_free(sig);
    OPENSSL_free(in);
    EVP_MD_CTX_free(ctx);
    EVP_PKEY_free(key);
    return out;
}

JNIEXPORT jboolean JNICALL FN(verifySignedDataRsa)(JNIEnv *env, jclass cls, jbyteArray signature,
                                                   jbyteArray data, jstring pem) {
    int ok = 0, siglen = 0, len = 0;
    unsigned char *sig = from_java(env, signature, &siglen), *in = from_java(env, data, &len);
    EVP_PKEY *key = load_key(env, pem, 0);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    if (sig && in && key && ctx && EVP_DigestVerifyInit(ctx, NULL, EVP_sha256(), NULL, key) > 0)
        ok = EVP_DigestVerify(ctx, sig, siglen, in, len) == 1;
    OPENSSL_free(sig);
    OPENSSL_free(in);
    EVP_MD_CTX_free(ctx);
    EVP_PKEY_free(key);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* AES-256-CBC with PKCS#7 padding into a malloc'ed buffer; returns its length or -1. */
static int aes_cbc(const unsigned char *in, int len, const unsigned char *key,
                   const unsigned char *iv, int enc, unsigned char **out) {
    int n1 = 0, n2 = 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    *out = OPENSSL_malloc(len + 32);
    if (!ctx || !*out || !EVP_CipherInit_ex(ctx, EVP_aes_256_cbc(), NULL, key, iv, enc)
            || !EVP_CipherUpdate(ctx, *out, &n1, in, len)
            || !EVP_CipherFinal_ex(ctx, *out + n1, &n2)) {
        n1 = -1;
        n2 = 0;
    }
    EVP_CIPHER_CTX_free(ctx);
    return n1 < 0 ? -1 : n1 + n2;
}

static jbyteArray symmetric(JNIEnv *env, jbyteArray data, jbyteArray key, jbyteArray iv, int enc) {
    jbyteArray out = NULL;
    int len = 0, klen = 0, ivlen = 0, n = -1;
    unsigned char *in = from_java(env, data, &len), *k = from_java(env, key, &klen),
            *v = from_java(env, iv, &ivlen), *buf = NULL;
    if (in && k && v && klen == 32 && ivlen == IV_LEN)
        n = aes_cbc(in, len, k, v, enc, &buf);
    if (n >= 0) out = to_java(env, buf, n);
    OPENSSL_free(buf);
    OPENSSL_free(in);
    OPENSSL_clear_free(k, klen + 1);
    OPENSSL_free(v);
    return out;
}

JNIEXPORT jbyteArray JNICALL FN(symmetricEncryptData)(JNIEnv *env, jclass cls, jbyteArray data,
                                                      jbyteArray key, jbyteArray iv) {
    return symmetric(env, data, key, iv, 1);
}

JNIEXPORT jbyteArray JNICALL FN(symmetricDecryptData)(JNIEnv *env, jclass cls, jbyteArray data,
                                                      jbyteArray key, jbyteArray iv) {
    return symmetric(env, data, key, iv, 0);
}

/* 32-byte AES key then 32-byte MAC key from the password and salt. */
static int derive_keys(const unsigned char *pw, int pwlen, const unsigned char *salt,
                       unsigned char keys[64]) {
    return PKCS5_PBKDF2_HMAC((const char *) pw, pwlen, salt, SALT_LEN, PBKDF2_ITER,
                             EVP_sha256(), 64, keys);
}

JNIEXPORT jbyteArray JNICALL FN(encryptDataWithPassword)(JNIEnv *env, jclass cls, jbyteArray data,
                                                         jbyteArray password) {
    jbyteArray out = NULL;
    int len = 0, pwlen = 0, n = -1;
    unsigned char keys[64], *ct = NULL, *blob = NULL;
    unsigned char *in = from_java(env, data, &len), *pw = from_java(env, password, &pwlen);
    unsigned char head[SALT_LEN + IV_LEN];
    unsigned int maclen = MAC_LEN;
    if (in && pw && RAND_bytes(head, sizeof head) == 1 && derive_keys(pw, pwlen, head, keys))
        n = aes_cbc(in, len, keys, head + SALT_LEN, 1, &ct);
    if (n >= 0 && (blob = OPENSSL_malloc(sizeof head + n + MAC_LEN)) != NULL) {
        memcpy(blob, head, sizeof head);
        memcpy(blob + sizeof head, ct, n);
        if (HMAC(EVP_sha256(), keys + 32, 32, blob, sizeof head + n, blob + sizeof head + n, &maclen))
            out = to_java(env, blob, sizeof head + n + MAC_LEN);
    }
    OPENSSL_cleanse(keys, sizeof keys);
    OPENSSL_free(blob);
    OPENSSL_free(ct);
    OPENSSL_clear_free(in, len + 1);
    OPENSSL_clear_free(pw, pwlen + 1);
    return out;
}

JNIEXPORT jbyteArray JNICALL FN(decryptDataWithPassword)(JNIEnv *env, jclass cls, jbyteArray data,
                                                         jbyteArray password) {
    jbyteArray out = NULL;
    int len = 0, pwlen = 0, n = -1;
    unsigned char keys[64], mac[MAC_LEN], *pt = NULL;
    unsigned char *in = from_java(env, data, &len), *pw = from_java(env, password, &pwlen);
    unsigned int maclen = MAC_LEN;
    int body = len - MAC_LEN;
    if (in && pw && body >= SALT_LEN + IV_LEN && derive_keys(pw, pwlen, in, keys)
            && HMAC(EVP_sha256(), keys + 32, 32, in, body, mac, &maclen)
            && CRYPTO_memcmp(mac, in + body, MAC_LEN) == 0)
        n = aes_cbc(in + SALT_LEN + IV_LEN, body - SALT_LEN - IV_LEN, keys, in + SALT_LEN, 0, &pt);
    if (n >= 0) out = to_java(env, pt, n);
    OPENSSL_cleanse(keys, sizeof keys);
    OPENSSL_clear_free(pt, body); /* aes_cbc allocated body - SALT_LEN - IV_LEN + 32 bytes */
    OPENSSL_free(in);
    OPENSSL_clear_free(pw, pwlen + 1);
    return out;
}

JNIEXPORT jbyteArray JNICALL FN(randomDataOfLength)(JNIEnv *env, jclass cls, jint n) {
    jbyteArray out = NULL;
    unsigned char *buf = n >= 0 ? OPENSSL_malloc(n + 1) : NULL;
    if (buf && RAND_bytes(buf, n) == 1) out = to_java(env, buf, n);
    OPENSSL_free(buf);
    return out;
}
