/*
 * Stand-in for the game engine's C++ side: it implements the native callbacks of
 * com.soldelin.androidpayment.ListenerTargetCPP and prints each one with its arguments, one line
 * per callback, through Java's System.out so that the lines keep their order with the JVM's own.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define LINE 4096

static void emit(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* Appends a Java string, or "null", to the line. */
static void append_jstring(JNIEnv *env, char *line, jstring text)
{
    size_t used = strlen(line);
    if (text == NULL) {
        snprintf(line + used, LINE - used, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(line + used, LINE - used, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

/* Appends what the object's String getter returns. */
static void append_getter(JNIEnv *env, char *line, jobject object, const char *getter)
{
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, object), getter, "()Ljava/lang/String;");
    append_jstring(env, line, (jstring) (*env)->CallObjectMethod(env, object, method));
}

/* Appends "[a, b]" for a java.util.List, each element as its product id, with its price if asked. */
static void append_list(JNIEnv *env, char *line, jobject list, int withPrice)
{
    jclass listClass = (*env)->FindClass(env, "java/util/List");
    jint size = (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, listClass, "size", "()I"));
    jmethodID get = (*env)->GetMethodID(env, listClass, "get", "(I)Ljava/lang/Object;");
    strncat(line, "[", LINE - strlen(line) - 1);
    for (jint i = 0; i < size; i++) {
        jobject element = (*env)->CallObjectMethod(env, list, get, i);
        if (i > 0) {
            strncat(line, ", ", LINE - strlen(line) - 1);
        }
        append_getter(env, line, element, "getProductId");
        if (withPrice) {
            strncat(line, " ", LINE - strlen(line) - 1);
            append_getter(env, line, element, "getFormattedPrice");
        }
    }
    strncat(line, "]", LINE - strlen(line) - 1);
}

static void payment_line(JNIEnv *env, const char *name, jobject payment, jstring text)
{
    char line[LINE];
    snprintf(line, LINE, "[engine] %s ", name);
    append_getter(env, line, payment, "getProductId");
    if (text != NULL) {
        strncat(line, " ", LINE - strlen(line) - 1);
        append_jstring(env, line, text);
    }
    emit(env, line);
}

JNIEXPORT void JNICALL Java_com_soldelin_androidpayment_ListenerTargetCPP_onConnectedToService(JNIEnv *env, jobject self)
{
    emit(env, "[engine] onConnectedToService");
}

JNIEXPORT void JNICALL Java_com_soldelin_androidpayment_ListenerTargetCPP_onFailedToConnectToService(JNIEnv *env, jobject self, jstring error)
{
    char line[LINE] = "[engine] onFailedToConnectToService ";
    append_jstring(env, line, error);
    emit(env, line);
}

JNIEXPORT void JNICALL Java_com_soldelin_androidpayment_ListenerTargetCPP_onProductList(JNIEnv *env, jobject self, jobject products)
{
    char line[LINE] = "[engine] onProductList ";
    append_list(env, line, products, 1);
    emit(env, line);
}

JNIEXPORT void JNICALL Java_com_soldelin_androidpayment_ListenerTargetCPP_onUnkownProductFound(JNIEnv *env, jobject self, jobject products)
{
    char line[LINE] = "[engine] onUnkownProductFound ";
    append_list(env, line, products, 0);
    emit(env, line);
}

JNIEXPORT void JNICALL Java_com_soldelin_androidpayment_ListenerTargetCPP_onProductListUnavailable(JNIEnv *env, jobject self)
{
    emit(env, "[engine] onProductListUnavailable");
}

JNIEXPORT void JNICALL Java_com_soldelin_androidpayment_ListenerTargetCPP_onDidPurchased(JNIEnv *env, jobject self, jobject payment)
{
    payment_line(env, "onDidPurchased", payment, NULL);
}

JNIEXPORT void JNICALL Java_com_soldelin_androidpayment_ListenerTargetCPP_onPendingPurchasesUpdated(JNIEnv *env, jobject self, jobject restorable, jobject failed)
{
    char line[LINE] = "[engine] onPendingPurchasesUpdated ";
    append_list(env, line, restorable, 0);
    strncat(line, " failed ", LINE - strlen(line) - 1);
    append_list(env, line, failed, 0);
    emit(env, line);
}

JNIEXPORT void JNICALL Java_com_soldelin_androidpayment_ListenerTargetCPP_onDidCancelled(JNIEnv *env, jobject self)
{
    emit(env, "[engine] onDidCancelled");
}

JNIEXPORT void JNICALL Java_com_soldelin_androidpayment_ListenerTargetCPP_onPaymentDidFail(JNIEnv *env, jobject self, jobject payment, jstring error)
{
    payment_line(env, "onPaymentDidFail", payment, error);
}

JNIEXPORT void JNICALL Java_com_soldelin_androidpayment_ListenerTargetCPP_onDidFailedAsRestoreable(JNIEnv *env, jobject self, jobject payment)
{
    payment_line(env, "onDidFailedAsRestoreable", payment, NULL);
}

JNIEXPORT void JNICALL Java_com_soldelin_androidpayment_ListenerTargetCPP_onPaymentDidFinish(JNIEnv *env, jobject self, jobject payment)
{
    payment_line(env, "onPaymentDidFinish", payment, NULL);
}

JNIEXPORT void JNICALL Java_com_soldelin_androidpayment_ListenerTargetCPP_onUnkownEvent(JNIEnv *env, jobject self)
{
    emit(env, "[engine] onUnkownEvent");
}
