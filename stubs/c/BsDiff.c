/*
 * Stand-in for the BsDiff JNI library: BsDiffUtil.bspatch hands its three paths on to Debian's
 * bspatch (package bsdiff) and returns its exit status, or -1 when it could not be run.
 */
#include <jni.h>
#include <spawn.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jint JNICALL
Java_com_demo_bsdiff_BsDiffUtil_bspatch(JNIEnv *env, jclass cls, jstring oldPath, jstring newPath, jstring patchPath) {
    (void) cls;
    const char *o = (*env)->GetStringUTFChars(env, oldPath, NULL);
    const char *n = (*env)->GetStringUTFChars(env, newPath, NULL);
    const char *p = (*env)->GetStringUTFChars(env, patchPath, NULL);
    char *argv[] = {"bspatch", (char *) o, (char *) n, (char *) p, NULL};
    pid_t pid;
    int status = -1;
    int ret = -1;
    if (posix_spawnp(&pid, "bspatch", NULL, NULL, argv, environ) == 0
            && waitpid(pid, &status, 0) == pid && WIFEXITED(status)) {
        ret = WEXITSTATUS(status);
    }
    (*env)->ReleaseStringUTFChars(env, oldPath, o);
    (*env)->ReleaseStringUTFChars(env, newPath, n);
    (*env)->ReleaseStringUTFChars(env, patchPath, p);
    return ret;
}
