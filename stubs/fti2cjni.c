/*
 * Stand-in for the touch-controller chip and its I2C bus: the native library fti2cjni behind the
 * JNI class fts.jni.bridge.jni_iic. The real library, kernel driver and chip are not here, so this
 * one answers the natives the app calls as one chip on the bus would.
 *
 * - The chip is FT_CHIP=7x26 (default: raw data read from 0x10, read-ID 0x79 0x16) or 5x26 (raw
 *   data read from 0x08 in blocks of 40 bytes, read-ID 0x79 0x15).
 * - The panel is the file FT_PANEL names (default: stubs/panel.txt), read when the device opens:
 *   first line "tx rx", then frames of tx lines of rx integers. Each scan makes the next frame
 *   current, starting with the first and going round.
 * - 256 registers read and written as a plain register file, except: register 0x00 holds the mode
 *   in bits 4..6 (0 work; 0x40 factory on 7x26; 0x20..0x50 factory blocks 0..3 on 5x26); writing
 *   it with bit 7 set runs one scan, which takes 60 ms, and bit 7 reads set until it is done. Register 0x01 selects the Tx line. In a
 *   factory mode 0x03 and 0x04 read the Tx and Rx counts, and a read from 0x10+k (7x26) or 0x08+k
 *   (5x26, block = mode - 2) gives the selected line's values as big-endian pairs from byte k.
 * - 0xA0 = 0x04 calibrates: each column's offset is its mean over the current frame divided by
 *   16, capped at 255, kept at 0xD6+col (7x26) or read at 0x58+k in factory block b as column
 *   20*b+k (5x26). 0xA0 = 0x05 stores.
 * - Bootloader: 0xFC = 0xAA, 0xFC = 0x55, then the single bytes 0x55 and 0xAA enter upgrade mode.
 *   There [0xEB 0xAA 0x09] answers 0xEB 0xAA 0x08, [0x90 0 0 0] the chip ID pair, 0x61 erases,
 *   0xBF packets (0x00, offset high/low, length high/low, data) program the flash, [0xCC] answers
 *   the XOR of every byte programmed since the erase, and 0x07 restarts in work mode with the
 *   image's next-to-last byte as firmware version (0xA6) and its last byte as vendor ID (0xA8).
 * Results: ReadTPReg 0..255, WriteTPReg 1, IIC_Write and IIC_Read the byte count; -1 while the
 * device is not open. One lock keeps the callers' threads apart.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#ifndef FT_PANEL_DEFAULT
#define FT_PANEL_DEFAULT "stubs/panel.txt"
#endif

#define MAX_LINES 80
#define FLASH_SIZE 0x10000
#define BLOCK_BYTES 40
#define SCAN_MS 60

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int opened, chip5x26, boot;
static unsigned char regs[256];
static int tx, rx, nframes, cur, next;
static int *frames;
static unsigned char clb5x26[MAX_LINES];
static unsigned char flash[FLASH_SIZE];
static int flash_len;
static unsigned char ecc;
static long long scan_end;

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static int load_panel(void)
{
	const char *path = getenv("FT_PANEL");
	FILE *f = fopen(path && *path ? path : FT_PANEL_DEFAULT, "r");
	int t, r, v, count = 0, size = 0;
	int *buf = NULL;

	if (!f)
		return -1;
	if (fscanf(f, "%d %d", &t, &r) != 2 || t <= 0 || r <= 0 || t > MAX_LINES || r > MAX_LINES) {
		fclose(f);
		return -1;
	}
	while (fscanf(f, "%d", &v) == 1) {
		if (count == size) {
			size = size ? size * 2 : 1024;
			buf = realloc(buf, size * sizeof(int));
		}
		buf[count++] = v;
	}
	fclose(f);
	if (count < t * r) {
		free(buf);
		return -1;
	}
	free(frames);
	frames = buf;
	tx = t;
	rx = r;
	nframes = count / (t * r);
	cur = next = 0;
	return 0;
}

static int mode(void)
{
	return (regs[0] >> 4) & 7;
}

static int factory(void)
{
	return chip5x26 ? (mode() >= 2 && mode() <= 5) : mode() == 4;
}

static int value(int line, int col)
{
	return frames[(cur * tx + line) * rx + col];
}

/* byte k of the selected line, values big-endian */
static int line_byte(int k)
{
	int v;
	if (regs[1] >= tx || k >= rx * 2)
		return 0;
	v = value(regs[1], k / 2) & 0xFFFF;
	return (k & 1) ? (v & 0xFF) : (v >> 8);
}

static void scan(void)
{
	cur = next;
	next = (next + 1) % nframes;
	scan_end = now_ms() + SCAN_MS;
}

static void calibrate(void)
{
	int c, t, sum, offset;
	for (c = 0; c < rx; c++) {
		for (sum = 0, t = 0; t < tx; t++)
			sum += value(t, c);
		offset = sum / tx / 16;
		offset = offset < 0 ? 0 : (offset > 255 ? 255 : offset);
		if (chip5x26)
			clb5x26[c] = offset;
		else if (0xD6 + c < 256)
			regs[0xD6 + c] = offset;
	}
}

static void write_reg(int addr, int val)
{
	addr &= 0xFF;
	val &= 0xFF;
	if (addr == 0xFC)
		boot = (val == 0xAA) ? 1 : ((val == 0x55 && boot == 1) ? 2 : 0);
	if (addr == 0 && (val & 0x80)) {
		scan();
		val &= 0x7F;
	}
	regs[addr] = val;
	if (addr == 0xA0 && val == 0x04)
		calibrate();
}

/* a read of len bytes from start, as the current mode maps it */
static void read_bytes(int start, unsigned char *out, int len)
{
	int i;
	for (i = 0; i < len; i++) {
		if (factory() && !chip5x26 && start >= 0x10 && start < 0x10 + rx * 2)
			out[i] = line_byte(start - 0x10 + i);
		else if (factory() && chip5x26 && start >= 0x08 && start < 0x08 + BLOCK_BYTES)
			out[i] = line_byte((mode() - 2) * BLOCK_BYTES + start - 0x08 + i);
		else if (factory() && chip5x26 && start + i >= 0x58 && start + i < 0x58 + 20)
			out[i] = clb5x26[(mode() - 2) * 20 + start + i - 0x58];
		else if (factory() && (start + i == 3 || start + i == 4))
			out[i] = (start + i == 3) ? tx : rx;
		else if (start + i == 0 && now_ms() < scan_end)
			out[i] = regs[0] | 0x80;
		else
			out[i] = regs[(start + i) & 0xFF];
	}
}

static void boot_write(const unsigned char *b, int len)
{
	int off, n, i;
	if (b[0] == 0x61) {
		memset(flash, 0xFF, sizeof(flash));
		flash_len = 0;
		ecc = 0;
	} else if (b[0] == 0xBF && len >= 6) {
		off = (b[2] << 8) | b[3];
		n = (b[4] << 8) | b[5];
		if (n > len - 6)
			n = len - 6;
		for (i = 0; i < n && off + i < FLASH_SIZE; i++) {
			flash[off + i] = b[6 + i];
			ecc ^= b[6 + i];
		}
		if (off + i > flash_len)
			flash_len = off + i;
	} else if (b[0] == 0x07) {
		boot = 0;
		regs[0] = 0;
		if (flash_len >= 2) {
			regs[0xA6] = flash[flash_len - 2];
			regs[0xA8] = flash[flash_len - 1];
		}
	}
}

static void boot_read(const unsigned char *cmd, int cmdlen, unsigned char *out, int len)
{
	memset(out, 0, len);
	if (cmdlen >= 3 && cmd[0] == 0xEB && cmd[1] == 0xAA && cmd[2] == 0x09 && len >= 3) {
		out[0] = 0xEB;
		out[1] = 0xAA;
		out[2] = 0x08;
	} else if (cmd[0] == 0x90 && len >= 2) {
		out[0] = 0x79;
		out[1] = chip5x26 ? 0x15 : 0x16;
	} else if (cmd[0] == 0xCC) {
		out[0] = ecc;
	}
}

static void copy_in(JNIEnv *env, jcharArray a, int len, unsigned char *b)
{
	jchar c[len];
	int i;
	(*env)->GetCharArrayRegion(env, a, 0, len, c);
	for (i = 0; i < len; i++)
		b[i] = c[i] & 0xFF;
}

JNIEXPORT jint JNICALL Java_fts_jni_bridge_jni_1iic_opendevice(JNIEnv *env, jclass cls)
{
	const char *chip = getenv("FT_CHIP");
	int ret;
	pthread_mutex_lock(&lock);
	chip5x26 = chip && strcmp(chip, "5x26") == 0;
	ret = load_panel();
	opened = (ret == 0);
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_fts_jni_bridge_jni_1iic_closedevice(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	opened = 0;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_fts_jni_bridge_jni_1iic_ReadTPReg(JNIEnv *env, jclass cls, jint addr)
{
	unsigned char b = 0;
	int ret = -1;
	pthread_mutex_lock(&lock);
	if (opened) {
		read_bytes(addr & 0xFF, &b, 1);
		ret = b;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_fts_jni_bridge_jni_1iic_WriteTPReg(JNIEnv *env, jclass cls, jint addr, jint val)
{
	int ret = -1;
	pthread_mutex_lock(&lock);
	if (opened) {
		write_reg(addr, val);
		ret = 1;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jint JNICALL Java_fts_jni_bridge_jni_1iic_SetSlaveAddr(JNIEnv *env, jclass cls, jint addr)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_fts_jni_bridge_jni_1iic_setI2CType(JNIEnv *env, jclass cls, jint type)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_fts_jni_bridge_jni_1iic_setI2Cindex(JNIEnv *env, jclass cls, jint index)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_fts_jni_bridge_jni_1iic_IIC_1Write(JNIEnv *env, jclass cls, jcharArray buf, jint len)
{
	int i, n = (*env)->GetArrayLength(env, buf);
	unsigned char b[n > 0 ? n : 1];
	if (len > n)
		len = n;
	if (len <= 0)
		return -1;
	copy_in(env, buf, len, b);
	pthread_mutex_lock(&lock);
	if (!opened) {
		len = -1;
	} else if (boot == 4) {
		boot_write(b, len);
	} else if (len == 1) {
		/* a lone byte only moves the register pointer, or walks the bootloader entry */
		if (boot == 2 && b[0] == 0x55)
			boot = 3;
		else if (boot == 3 && b[0] == 0xAA)
			boot = 4;
	} else {
		for (i = 1; i < len; i++)
			write_reg(b[0] + i - 1, b[i]);
	}
	pthread_mutex_unlock(&lock);
	return len;
}

JNIEXPORT jint JNICALL Java_fts_jni_bridge_jni_1iic_IIC_1Read(JNIEnv *env, jclass cls, jcharArray cmd,
		jint cmdlen, jcharArray data, jint len)
{
	int i, n = (*env)->GetArrayLength(env, cmd), m = (*env)->GetArrayLength(env, data);
	unsigned char c[n > 0 ? n : 1], out[m > 0 ? m : 1];
	jchar res[m > 0 ? m : 1];
	if (cmdlen > n)
		cmdlen = n;
	if (len > m)
		len = m;
	if (cmdlen <= 0 || len <= 0)
		return -1;
	copy_in(env, cmd, cmdlen, c);
	pthread_mutex_lock(&lock);
	if (!opened)
		len = -1;
	else if (boot == 4)
		boot_read(c, cmdlen, out, len);
	else
		read_bytes(c[0], out, len);
	pthread_mutex_unlock(&lock);
	if (len < 0)
		return len;
	for (i = 0; i < len; i++)
		res[i] = out[i];
	(*env)->SetCharArrayRegion(env, data, 0, len, res);
	return len;
}
