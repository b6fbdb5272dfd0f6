/*
 * Stand-in for the maker's native support library behind kmi.jsupport.JSupport (JNI, Linux).
 * It does the real work where Linux can: the MAC address of the first interface that is not
 * loopback, disk figures from statvfs, ioperm/inb/outb on processors with I/O ports (elsewhere
 * false and 0), and setOSTime sets the clock (UTC; month 1-12, as the Windows SYSTEMTIME it
 * mirrors). isKMIHardware answers false: this is not that hardware. regCalc is the maker's
 * registration check: the stand-in computes no code and answers 0.
 * Built by the pom (gcc) as lib<name>.so, <name> as JSupport.getNativeLibName() gives it.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netpacket/packet.h>
#include <sys/statvfs.h>
#include <sys/time.h>
#if defined(__i386__) || defined(__x86_64__)
#include <sys/io.h>
#define HAVE_IOPORTS 1
#endif

JNIEXPORT jstring JNICALL Java_kmi_jsupport_JSupport_native_1getMACAddr(JNIEnv *env, jobject obj)
{
    struct ifaddrs *list, *ifa;
    char mac[13] = "";
    if (getifaddrs(&list) != 0)
        return (*env)->NewStringUTF(env, "ERROR getifaddrs");
    for (ifa = list; ifa != NULL && mac[0] == 0; ifa = ifa->ifa_next) {
        struct sockaddr_ll *sll = (struct sockaddr_ll *) ifa->ifa_addr;
        if (sll == NULL || sll->sll_family != AF_PACKET || (ifa->ifa_flags & IFF_LOOPBACK)
            || sll->sll_halen != 6)
            continue;
        snprintf(mac, sizeof(mac), "%02X%02X%02X%02X%02X%02X", sll->sll_addr[0], sll->sll_addr[1],
                 sll->sll_addr[2], sll->sll_addr[3], sll->sll_addr[4], sll->sll_addr[5]);
    }
    freeifaddrs(list);
    return (*env)->NewStringUTF(env, mac[0] ? mac : "ERROR no interface");
}

/* total != 0: size of the file system holding dir; else the space left to a user; in KB, -1 on error */
static jlong diskKB(JNIEnv *env, jstring dir, int total)
{
    struct statvfs st;
    const char *path;
    int rc;
    if (dir == NULL)
        return -1;
    path = (*env)->GetStringUTFChars(env, dir, NULL);
    rc = statvfs(path, &st);
    (*env)->ReleaseStringUTFChars(env, dir, path);
    if (rc != 0)
        return -1;
    return (jlong) ((unsigned long long) (total ? st.f_blocks : st.f_bavail) * st.f_frsize / 1024);
}

JNIEXPORT jlong JNICALL Java_kmi_jsupport_JSupport_native_1getDiskKBAvailable(JNIEnv *env, jobject obj, jstring dir)
{
    return diskKB(env, dir, 0);
}

JNIEXPORT jlong JNICALL Java_kmi_jsupport_JSupport_native_1getDiskKBTotal(JNIEnv *env, jobject obj, jstring dir)
{
    return diskKB(env, dir, 1);
}

JNIEXPORT void JNICALL Java_kmi_jsupport_JSupport_native_1setOSTime(JNIEnv *env, jobject obj,
        jint year, jint month, jint day, jint hour, jint minute, jint sec, jint msec, jint dayOfWeek)
{
    struct tm tm;
    struct timeval tv;
    memset(&tm, 0, sizeof(tm));
    tm.tm_year = year - 1900;
    tm.tm_mon = month - 1;
    tm.tm_mday = day;
    tm.tm_hour = hour;
    tm.tm_min = minute;
    tm.tm_sec = sec;
    tv.tv_sec = timegm(&tm);
    tv.tv_usec = msec * 1000;
    settimeofday(&tv, NULL);
}

JNIEXPORT jboolean JNICALL Java_kmi_jsupport_JSupport_native_1ioperm(JNIEnv *env, jobject obj, jint from, jint num, jboolean turnOn)
{
#ifdef HAVE_IOPORTS
    return ioperm((unsigned long) from, (unsigned long) num, turnOn ? 1 : 0) == 0 ? JNI_TRUE : JNI_FALSE;
#else
    return JNI_FALSE;
#endif
}

JNIEXPORT jint JNICALL Java_kmi_jsupport_JSupport_native_1inb(JNIEnv *env, jobject obj, jint port)
{
#ifdef HAVE_IOPORTS
    return inb((unsigned short) port);
#else
    return 0;
#endif
}

JNIEXPORT void JNICALL Java_kmi_jsupport_JSupport_native_1outb(JNIEnv *env, jobject obj, jint port, jint value)
{
#ifdef HAVE_IOPORTS
    outb((unsigned char) value, (unsigned short) port);
#endif
}

JNIEXPORT jboolean JNICALL Java_kmi_jsupport_JSupport_native_1isKMIHardware(JNIEnv *env, jobject obj)
{
    return JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_kmi_jsupport_JSupport_native_1regCalc(JNIEnv *env, jobject obj, jint plevel, jstring field)
{
    return 0;
}
