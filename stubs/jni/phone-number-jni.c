/*
 * Stands in for libphone-number-jni, the native number-segment library that
 * com.mobile.group.book.location.NativeFunction loads (not to be had here).
 *
 * getLocationFromJni(phoneNumber, dataPath) reads the data file at dataPath, one
 * "prefix region" line each ('#' starts a comment), and answers the region of the
 * longest prefix the digits of the number start with, as UTF-8 bytes; null when
 * no prefix matches or the file cannot be read.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT jbyteArray JNICALL
Java_com_mobile_group_book_location_NativeFunction_getLocationFromJni(JNIEnv *env, jclass cls,
		jstring phoneNumber, jstring dataPath)
{
	char digits[64], line[256], best[256];
	size_t count = 0, bestLength = 0, length;
	const char *number, *path, *p;
	char *region;
	FILE *file;
	jbyteArray result;

	if (phoneNumber == NULL || dataPath == NULL)
		return NULL;
	/* only the digits count: "138-0000-0000" is looked up as "13800000000" */
	number = (*env)->GetStringUTFChars(env, phoneNumber, NULL);
	for (p = number; *p != '\0' && count < sizeof(digits) - 1; p++)
		if (*p >= '0' && *p <= '9')
			digits[count++] = *p;
	digits[count] = '\0';
	(*env)->ReleaseStringUTFChars(env, phoneNumber, number);

	path = (*env)->GetStringUTFChars(env, dataPath, NULL);
	file = fopen(path, "r");
	(*env)->ReleaseStringUTFChars(env, dataPath, path);
	if (file == NULL)
		return NULL;
	while (fgets(line, sizeof(line), file) != NULL) {
		length = strcspn(line, " \t\r\n");
		if (line[0] == '#' || length == 0 || length > count || length <= bestLength
				|| strncmp(line, digits, length) != 0)
			continue;
		region = line + length + strspn(line + length, " \t");
		region[strcspn(region, "\r\n")] = '\0';
		if (*region == '\0')
			continue;
		strcpy(best, region);
		bestLength = length;
	}
	fclose(file);
	if (bestLength == 0)
		return NULL;

	length = strlen(best);
	result = (*env)->NewByteArray(env, (jsize) length);
	if (result != NULL)
		(*env)->SetByteArrayRegion(env, result, 0, (jsize) length, (const jbyte *) best);
	return result;
}
