/* A stand-in for Windows' kernel32 so the launcher's code runs on Linux: the two DLL directory calls on one process-wide directory. */
#include <stdint.h>
#include <stdlib.h>
#include <wchar.h>

/* JNA passes a WString as wchar_t, 4 bytes on Linux, and a char array as 16-bit chars. */
static wchar_t *directory;

int SetDllDirectoryW(const wchar_t *path) {
    free(directory);
    directory = path ? wcsdup(path) : NULL;
    return 1;
}

unsigned GetDllDirectoryW(unsigned length, uint16_t *buffer) {
    size_t n = directory ? wcslen(directory) : 0;
    if (n >= length) return n ? n + 1 : 0;
    for (size_t i = 0; i < n; i++) buffer[i] = (uint16_t) directory[i];
    buffer[n] = 0;
    return n;
}
