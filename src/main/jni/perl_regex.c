/*
 * Native part of com.zaldedor.cas.utils.PerlRegex: runs a PERL compatible regular expression
 * with the pcre library. The pattern is searched for anywhere in the text, as Perl's =~ does.
 * An error is kept per thread until the next call and handed out by getLastError.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <pcre.h>

static __thread char lastError[512];

JNIEXPORT jboolean JNICALL Java_com_zaldedor_cas_utils_PerlRegex_nativematches(JNIEnv *env,
		jclass clazz, jstring regexPattern, jstring text) {
	const char *error;
	int errorOffset;
	jboolean matched = JNI_FALSE;
	lastError[0] = '\0';
	if (regexPattern == NULL || text == NULL) {
		snprintf(lastError, sizeof(lastError), "pattern and text cannot be null");
		return JNI_FALSE;
	}
	const char *pattern = (*env)->GetStringUTFChars(env, regexPattern, NULL);
	const char *subject = (*env)->GetStringUTFChars(env, text, NULL);

	pcre *re = pcre_compile(pattern, PCRE_UTF8, &error, &errorOffset, NULL);
	if (re == NULL) {
		snprintf(lastError, sizeof(lastError), "%s at offset %d", error, errorOffset);
	} else {
		int ovector[30];
		int rc = pcre_exec(re, NULL, subject, (int) strlen(subject), 0, 0, ovector, 30);
		if (rc >= 0) {
			matched = JNI_TRUE;
		} else if (rc != PCRE_ERROR_NOMATCH) {
			snprintf(lastError, sizeof(lastError), "pcre_exec failed with code %d", rc);
		}
		pcre_free(re);
	}
	(*env)->ReleaseStringUTFChars(env, regexPattern, pattern);
	(*env)->ReleaseStringUTFChars(env, text, subject);
	return matched;
}

JNIEXPORT jstring JNICALL Java_com_zaldedor_cas_utils_PerlRegex_getLastError(JNIEnv *env,
		jclass clazz) {
	return lastError[0] == '\0' ? NULL : (*env)->NewStringUTF(env, lastError);
}
