/*
 * libphotoeditoreffect: the native side of com.cybefen.android.photoeditor.effect.Effect.
 * Pixels are copied in and out through Bitmap.getPixels/setPixels as unpremultiplied 0xAARRGGBB
 * ints; the effects themselves are plain functions over those int arrays, and keep each alpha.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define R(p) (((p) >> 16) & 255)
#define G(p) (((p) >> 8) & 255)
#define B(p) ((p) & 255)
#define A(p) (((p) >> 24) & 255)

static int clamp(int v, int lo, int hi)
{
	return v < lo ? lo : v > hi ? hi : v;
}

/* p's alpha with new colour channels, each clamped to 0..255 */
static jint with_rgb(jint p, int r, int g, int b)
{
	return (p & 0xff000000) | clamp(r, 0, 255) << 16 | clamp(g, 0, 255) << 8 | clamp(b, 0, 255);
}

static int lum(jint p)
{
	return (299 * R(p) + 587 * G(p) + 114 * B(p)) / 1000;
}

static jint *dup(const jint *px, int n)
{
	jint *copy = malloc(n * sizeof *copy);
	if (copy)
		memcpy(copy, px, n * sizeof *copy);
	return copy;
}

/* Weighted mean of src[k * step] for k = lo .. lo + cnt - 1, clamped to 0 .. n - 1. */
static jint weigh(const jint *src, int n, int step, int lo, int cnt, const float *wt)
{
	float a = 0, r = 0, g = 0, b = 0, sum = 0;
	for (int i = 0; i < cnt; i++) {
		jint p = src[clamp(lo + i, 0, n - 1) * step];
		a += wt[i] * A(p);
		r += wt[i] * R(p);
		g += wt[i] * G(p);
		b += wt[i] * B(p);
		sum += wt[i];
	}
	return with_rgb((jint)((unsigned)(a / sum + 0.5f) << 24),
		(int)(r / sum + 0.5f), (int)(g / sum + 0.5f), (int)(b / sum + 0.5f));
}

/*
 * Resamples n pixels into m with a tent filter: bilinear when enlarging, averaging over the
 * covered span when shrinking, an exact copy when n == m. wt needs 2 * n / m + 2 floats.
 */
static void resample1d(const jint *src, int n, int sstep, jint *dst, int m, int dstep, float *wt)
{
	float scale = (float)n / m, rad = scale > 1 ? scale : 1;
	for (int i = 0; i < m; i++) {
		float c = (i + 0.5f) * scale - 0.5f;
		int lo = (int)floorf(c - rad) + 1, cnt = 0;
		for (int k = lo; k < c + rad; k++)
			wt[cnt++] = 1 - fabsf(k - c) / rad;
		dst[i * dstep] = weigh(src, n, sstep, lo, cnt, wt);
	}
}

/*
 * Scales the w x h src to fill dw x dh dst, turned clockwise by turn * 90 degrees: rows are
 * scaled first, then each column is scaled straight into its turned place in dst.
 */
static void resize(const jint *src, int w, int h, jint *dst, int dw, int dh, int turn)
{
	int sw = turn & 1 ? dh : dw, sh = turn & 1 ? dw : dh;
	jint *tmp = malloc(sw * h * sizeof *tmp);
	float *wt = malloc((2 * (w > h ? w : h) + 3) * sizeof *wt);
	if (tmp && wt) {
		for (int y = 0; y < h; y++)
			resample1d(src + y * w, w, 1, tmp + y * sw, sw, 1, wt);
		for (int x = 0; x < sw; x++) {
			if (turn == 0)
				resample1d(tmp + x, h, sw, dst + x, sh, dw, wt);
			else if (turn == 1)
				resample1d(tmp + x, h, sw, dst + x * dw + dw - 1, sh, -1, wt);
			else if (turn == 2)
				resample1d(tmp + x, h, sw, dst + (dh - 1) * dw + dw - 1 - x, sh, -dw, wt);
			else
				resample1d(tmp + x, h, sw, dst + (dh - 1 - x) * dw, sh, 1, wt);
		}
	}
	free(tmp);
	free(wt);
}

/* Separable gaussian blur of the colour channels, edges clamped; alpha is kept. */
static void blur(jint *px, int w, int h, int r, float sigma)
{
	float *k;
	jint *tmp;
	if (r <= 0)
		return;
	k = malloc((2 * r + 1) * sizeof *k);
	tmp = malloc(w * h * sizeof *tmp);
	if (k && tmp) {
		if (sigma <= 0)
			sigma = r / 2.0f;
		for (int i = -r; i <= r; i++)
			k[i + r] = expf(-(i * i) / (2 * sigma * sigma));
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				tmp[y * w + x] = (px[y * w + x] & 0xff000000)
					| (weigh(px + y * w, w, 1, x - r, 2 * r + 1, k) & 0xffffff);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				px[y * w + x] = (tmp[y * w + x] & 0xff000000)
					| (weigh(tmp + x, h, w, y - r, 2 * r + 1, k) & 0xffffff);
	}
	free(k);
	free(tmp);
}

/* Brightness adds to each channel, then contrast scales it around 128; 0 and 0 is identity. */
static void make_lut(int lut[256], int brightness, int contrast)
{
	float f;
	contrast = clamp(contrast, -127, 127);
	f = contrast > 0 ? 128.0f / (128 - contrast) : (128 + contrast) / 128.0f;
	for (int v = 0; v < 256; v++)
		lut[v] = clamp((int)floorf((v + brightness - 128) * f + 128.5f), 0, 255);
}

static void apply_lut(jint *px, int n, const int lut[256])
{
	for (int i = 0; i < n; i++)
		px[i] = with_rgb(px[i], lut[R(px[i])], lut[G(px[i])], lut[B(px[i])]);
}

/* Scales each channel's distance from the pixel's grey by k. */
static jint saturate(jint p, float k)
{
	int g = lum(p);
	return with_rgb(p, g + (int)lrintf((R(p) - g) * k),
		g + (int)lrintf((G(p) - g) * k), g + (int)lrintf((B(p) - g) * k));
}

static void brightness_contrast(jint *px, int n, int brightness, int contrast)
{
	int lut[256];
	make_lut(lut, brightness, contrast);
	apply_lut(px, n, lut);
}

static float hue_to_rgb(float p, float q, float h)
{
	h = h < 0 ? h + 360 : h >= 360 ? h - 360 : h;
	if (h < 60)
		return p + (q - p) * h / 60;
	if (h < 180)
		return q;
	if (h < 240)
		return p + (q - p) * (240 - h) / 60;
	return p;
}

/* Turns hue by hmove degrees; lmul and smul move lightness and saturation by -100..100 %. */
static void hls(jint *px, int n, int hmove, int lmul, int smul)
{
	if (!hmove && !lmul && !smul)
		return;
	for (int i = 0; i < n; i++) {
		float r = R(px[i]) / 255.0f, g = G(px[i]) / 255.0f, b = B(px[i]) / 255.0f;
		float mx = fmaxf(r, fmaxf(g, b)), mn = fminf(r, fminf(g, b));
		float d = mx - mn, l = (mx + mn) / 2, h = 0, s = 0, q, p;
		if (d > 0) {
			s = l < 0.5f ? d / (mx + mn) : d / (2 - mx - mn);
			h = 60 * (mx == r ? (g - b) / d : mx == g ? 2 + (b - r) / d : 4 + (r - g) / d);
		}
		h = fmodf(h + hmove, 360);
		if (h < 0)
			h += 360;
		l = lmul > 0 ? l + (1 - l) * lmul / 100.0f : l * (1 + lmul / 100.0f);
		s = fminf(1, fmaxf(0, s * (1 + smul / 100.0f)));
		q = l < 0.5f ? l * (1 + s) : l + s - l * s;
		p = 2 * l - q;
		px[i] = with_rgb(px[i], lrintf(255 * hue_to_rgb(p, q, h + 120)),
			lrintf(255 * hue_to_rgb(p, q, h)), lrintf(255 * hue_to_rgb(p, q, h - 120)));
	}
}

static void monochrome(jint *px, int n)
{
	for (int i = 0; i < n; i++) {
		int g = lum(px[i]);
		px[i] = with_rgb(px[i], g, g, g);
	}
}

/* Grey tinted brown, most in the mid tones; black and white stay as they are. */
static void sepia(jint *px, int n)
{
	for (int i = 0; i < n; i++) {
		int g = lum(px[i]), d = g * (255 - g) / 255;
		px[i] = with_rgb(px[i], g + d * 5 / 8, g + d / 8, g - d / 2);
	}
}

static void threshold(jint *px, int n, int t)
{
	for (int i = 0; i < n; i++)
		px[i] = (px[i] & 0xff000000) | (lum(px[i]) >= t ? 0xffffff : 0);
}

/* Screen-blends a blurred copy over the picture, more strongly for a larger size (1..3). */
static void softfocus(jint *px, int w, int h, int size)
{
	int r, k, n = w * h;
	jint *b = dup(px, n);
	if (!b)
		return;
	size = clamp(size, 1, 3);
	r = size * (3 + (w > h ? w : h) / 200);
	k = size * 40;
	blur(b, w, h, r, r / 2.0f);
	for (int i = 0; i < n; i++) {
		int c[3], p = px[i], q = b[i];
		for (int j = 0; j < 3; j++) {
			int x = (p >> (16 - 8 * j)) & 255, y = (q >> (16 - 8 * j)) & 255;
			c[j] = x + (255 - (255 - x) * (255 - y) / 255 - x) * k / 256;
		}
		px[i] = with_rgb(p, c[0], c[1], c[2]);
	}
	free(b);
}

/* More saturation and contrast, darkened towards the corners. */
static void lomo(jint *px, int w, int h)
{
	int lut[256];
	float cx = w / 2.0f, cy = h / 2.0f;
	make_lut(lut, 0, 32);
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			jint p = saturate(px[y * w + x], 1.4f);
			float dx = (x + 0.5f - cx) / cx, dy = (y + 0.5f - cy) / cy;
			float q = (dx * dx + dy * dy) / 2, v = 1 - 0.7f * q * q;
			px[y * w + x] = with_rgb(p, lrintf(lut[R(p)] * v),
				lrintf(lut[G(p)] * v), lrintf(lut[B(p)] * v));
		}
}

/* Grey colour-dodged with its inverted blur: white where flat, dark along edges. */
static void pencil(jint *px, int w, int h)
{
	int r = 2 + (w > h ? w : h) / 400, n = w * h;
	jint *b;
	monochrome(px, n);
	if (!(b = dup(px, n)))
		return;
	blur(b, w, h, r, r / 2.0f + 0.5f);
	for (int i = 0; i < n; i++) {
		int g = B(px[i]), bg = B(b[i]), v = bg ? g * 255 / bg : 255;
		px[i] = with_rgb(px[i], v, v, v);
	}
	free(b);
}

/* Faded and warm: less saturation and contrast, lifted blacks, a red/yellow tint. */
static void retro(jint *px, int n)
{
	int lut[256];
	make_lut(lut, 10, -32);
	for (int i = 0; i < n; i++) {
		jint p = saturate(px[i], 0.7f);
		px[i] = with_rgb(p, lut[R(p)] + 18, lut[G(p)] + 6, lut[B(p)] - 14);
	}
}

/* --- JNI: pixels go through Bitmap.getPixels / setPixels --- */

static int bitmap_size(JNIEnv *env, jobject bmp, int *w, int *h)
{
	jclass c;
	jmethodID mw, mh;
	if (!bmp)
		return 0;
	c = (*env)->GetObjectClass(env, bmp);
	mw = (*env)->GetMethodID(env, c, "getWidth", "()I");
	mh = (*env)->GetMethodID(env, c, "getHeight", "()I");
	(*env)->DeleteLocalRef(env, c);
	*w = (*env)->CallIntMethod(env, bmp, mw);
	if ((*env)->ExceptionCheck(env))
		return 0;
	*h = (*env)->CallIntMethod(env, bmp, mh);
	return !(*env)->ExceptionCheck(env) && *w > 0 && *h > 0;
}

/* Calls getPixels or setPixels(int[], 0, w, x, y, w, h) with a new w * h array. */
static int call_pixels(JNIEnv *env, jobject bmp, const char *name, jintArray arr,
	int x, int y, int w, int h)
{
	jclass c = (*env)->GetObjectClass(env, bmp);
	jmethodID m = (*env)->GetMethodID(env, c, name, "([IIIIIII)V");
	(*env)->DeleteLocalRef(env, c);
	(*env)->CallVoidMethod(env, bmp, m, arr, 0, w, x, y, w, h);
	return !(*env)->ExceptionCheck(env);
}

/* The w x h rectangle at x, y as a malloc'ed array, or NULL. */
static jint *get_pixels(JNIEnv *env, jobject bmp, int x, int y, int w, int h)
{
	jintArray arr = (*env)->NewIntArray(env, w * h);
	jint *px = arr ? malloc(w * h * sizeof *px) : NULL;
	if (px && call_pixels(env, bmp, "getPixels", arr, x, y, w, h)) {
		(*env)->GetIntArrayRegion(env, arr, 0, w * h, px);
	} else {
		free(px);
		px = NULL;
	}
	if (arr)
		(*env)->DeleteLocalRef(env, arr);
	return px;
}

/* Writes px over the whole w x h bitmap and frees it. */
static void set_pixels(JNIEnv *env, jobject bmp, jint *px, int w, int h)
{
	jintArray arr = (*env)->NewIntArray(env, w * h);
	if (arr) {
		(*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
		call_pixels(env, bmp, "setPixels", arr, 0, 0, w, h);
		(*env)->DeleteLocalRef(env, arr);
	}
	free(px);
}

JNIEXPORT void JNICALL Java_com_cybefen_android_photoeditor_effect_Effect_resize(
	JNIEnv *env, jclass cls, jobject dst, jobject src,
	jint ox, jint oy, jint width, jint height, jint mode)
{
	int sw, sh, dw, dh, x0, y0, x1, y1;
	jint *s, *d;
	if (!bitmap_size(env, src, &sw, &sh) || !bitmap_size(env, dst, &dw, &dh))
		return;
	x0 = clamp(ox, 0, sw);
	y0 = clamp(oy, 0, sh);
	x1 = clamp(ox + width, x0, sw);
	y1 = clamp(oy + height, y0, sh);
	if (x1 == x0 || y1 == y0 || !(s = get_pixels(env, src, x0, y0, x1 - x0, y1 - y0)))
		return;
	if ((d = malloc(dw * dh * sizeof *d))) {
		resize(s, x1 - x0, y1 - y0, d, dw, dh, (mode % 360 + 360) % 360 / 90);
		set_pixels(env, dst, d, dw, dh);
	}
	free(s);
}

/*
 * Defines the native Effect.NAME(Bitmap bitmap, ...): RUN works on the bitmap's pixels px, w x h,
 * which are then written back.
 */
#define EFFECT(NAME, RUN, ...) \
JNIEXPORT void JNICALL Java_com_cybefen_android_photoeditor_effect_Effect_##NAME( \
	JNIEnv *env, jclass cls, jobject bmp, ##__VA_ARGS__) \
{ \
	int w, h; \
	jint *px; \
	if (!bitmap_size(env, bmp, &w, &h) || !(px = get_pixels(env, bmp, 0, 0, w, h))) \
		return; \
	RUN; \
	set_pixels(env, bmp, px, w, h); \
}

EFFECT(brightnessAndContrast, brightness_contrast(px, w * h, brightness, contrast),
	jint brightness, jint contrast)
EFFECT(hls, hls(px, w * h, hmove, lmul, smul), jint hmove, jint lmul, jint smul)
EFFECT(monochrome, monochrome(px, w * h))
EFFECT(sepia, sepia(px, w * h))
EFFECT(threshold, threshold(px, w * h, t), jint t)
EFFECT(gaussianBlur, blur(px, w, h, size, sigma), jint size, jfloat sigma)
EFFECT(softfocus, softfocus(px, w, h, size), jint size)
EFFECT(lomo, lomo(px, w, h))
EFFECT(pencil, pencil(px, w, h))
EFFECT(retro, retro(px, w * h))
