// ImageView's native methods: the image work behind the Edit list, done with OpenCV.
// Pixels move through the Bitmap's own copyPixelsToBuffer / copyPixelsFromBuffer (RGBA bytes),
// which also write the immutable copy that CLONING hands in.
// A mask handed in (type -1) is in display orientation, flipped top to bottom against the images:
// it is flipped once here, and every output is in image orientation.
#include <jni.h>

#include <cmath>
#include <map>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/photo.hpp>

namespace {

// CppCallFunction's types, numbered as ImageView numbers them.
const int MASK_IN = -1, INVERT = 0, FILTER_G = 1, FILTER_B = 2, IMPAINT = 3, CLONING = 4, COPY = 5, GCUT = 7;
const double BLUR_SIGMA = 6;
const int MOSAIC_BLOCK = 12;
const double IMPAINT_RADIUS = 5;

cv::Mat image;                  // the current image, RGBA
cv::Mat mask;                   // 255 where painted, image orientation; empty when cleared
std::map<int, cv::Mat> copies;  // the copied pieces by id, RGBA, alpha 255 inside the mask
int copy_id = 0;
int place_x = 0, place_y = 0;   // lower-left corner of the floating piece, display orientation
float place_angle = 0, place_scale = 1;

// Reads the bitmap's pixels; an empty Mat when Java threw (the exception stays pending).
cv::Mat readBitmap(JNIEnv* env, jobject bitmap) {
	jclass cls = env->GetObjectClass(bitmap);
	int width = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getWidth", "()I"));
	int height = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getHeight", "()I"));
	cv::Mat rgba(height, width, CV_8UC4);
	jobject buffer = env->NewDirectByteBuffer(rgba.data, (jlong) rgba.total() * 4);
	env->CallVoidMethod(bitmap, env->GetMethodID(cls, "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V"), buffer);
	return env->ExceptionCheck() ? cv::Mat() : rgba;
}

void writeBitmap(JNIEnv* env, jobject bitmap, cv::Mat rgba) {
	rgba = rgba.clone();
	jobject buffer = env->NewDirectByteBuffer(rgba.data, (jlong) rgba.total() * 4);
	jclass cls = env->GetObjectClass(bitmap);
	env->CallVoidMethod(bitmap, env->GetMethodID(cls, "copyPixelsFromBuffer", "(Ljava/nio/Buffer;)V"), buffer);
}

cv::Mat rgbOf(const cv::Mat& rgba) {
	cv::Mat rgb;
	cv::cvtColor(rgba, rgb, cv::COLOR_RGBA2RGB);
	return rgb;
}

// RGBA of rgb with the given alpha; transparent pixels are all zero, as premultiplied pixels are.
cv::Mat rgbaOf(const cv::Mat& rgb, const cv::Mat& alpha) {
	cv::Mat rgba;
	cv::cvtColor(rgb, rgba, cv::COLOR_RGB2RGBA);
	cv::insertChannel(alpha, rgba, 3);
	rgba.setTo(cv::Scalar::all(0), alpha == 0);
	return rgba;
}

// INVERT, FILTER_G, FILTER_B and IMPAINT: changes the masked part of the pixels only.
void editMasked(cv::Mat& pixels, int type) {
	if (mask.size() != pixels.size()) return;
	cv::Mat rgb = rgbOf(pixels), out;
	switch (type) {
	case INVERT:
		cv::bitwise_not(rgb, out);
		break;
	case FILTER_G:
		cv::GaussianBlur(rgb, out, cv::Size(), BLUR_SIGMA);
		break;
	case FILTER_B:
		cv::resize(rgb, out, cv::Size((rgb.cols + MOSAIC_BLOCK - 1) / MOSAIC_BLOCK,
				(rgb.rows + MOSAIC_BLOCK - 1) / MOSAIC_BLOCK), 0, 0, cv::INTER_AREA);
		cv::resize(out, out, rgb.size(), 0, 0, cv::INTER_NEAREST);
		break;
	case IMPAINT:
		cv::inpaint(rgb, mask, out, IMPAINT_RADIUS, cv::INPAINT_TELEA);
		break;
	default:
		return;
	}
	out.copyTo(rgb, mask);
	cv::Mat alpha;
	cv::extractChannel(pixels, alpha, 3);
	pixels = rgbaOf(rgb, alpha);
}

// COPY: the current image inside the mask's bounding box, opaque in the mask, kept under copy_id.
cv::Mat copyPiece(cv::Size size) {
	cv::Mat piece(size, CV_8UC4, cv::Scalar::all(0)), alpha(size, CV_8UC1, cv::Scalar(0));
	if (mask.size() == image.size()) {
		cv::Rect box = cv::boundingRect(mask);
		cv::Rect from = cv::Rect(box.tl(), size) & cv::Rect(0, 0, image.cols, image.rows);
		cv::Rect to(0, 0, from.width, from.height);
		image(from).copyTo(piece(to), mask(from));
		mask(from).copyTo(alpha(to));
	}
	piece = rgbaOf(rgbOf(piece), alpha);
	copies[copy_id] = piece;
	return piece;
}

// CLONING: the copy blended into the current image where CppSetMaskXY puts it, in the copy's own
// unturned and unscaled frame.
cv::Mat clonePiece(const cv::Mat& fallback) {
	auto found = copies.find(copy_id);
	cv::Mat piece = found == copies.end() ? fallback : found->second, inside;
	cv::extractChannel(piece, inside, 3);
	inside = inside > 0;
	if (image.empty() || cv::countNonZero(inside) == 0) return piece;

	// The destination under the piece: the piece's centre lies at the place's centre, turned by
	// the angle and scaled; display rows count from the bottom of the image.
	double s = place_scale, a = place_angle * CV_PI / 180, c = std::cos(a) * s, n = std::sin(a) * s;
	double cx = place_x + piece.cols * s / 2, cy = image.rows - (place_y + piece.rows * s / 2);
	double w2 = piece.cols / 2.0, h2 = piece.rows / 2.0;
	cv::Mat toImage = (cv::Mat_<double>(2, 3) << c, n, cx - c * w2 - n * h2, -n, c, cy + n * w2 - c * h2);
	cv::Mat under;
	cv::warpAffine(rgbOf(image), under, toImage, piece.size(), cv::INTER_LINEAR | cv::WARP_INVERSE_MAP,
			cv::BORDER_REPLICATE);

	// A border keeps the mask clear of the edge that seamlessClone leaves out.
	const int pad = 2;
	cv::Mat src, dst, clone_mask, blend;
	cv::copyMakeBorder(rgbOf(piece), src, pad, pad, pad, pad, cv::BORDER_REPLICATE);
	cv::copyMakeBorder(under, dst, pad, pad, pad, pad, cv::BORDER_REPLICATE);
	cv::copyMakeBorder(inside, clone_mask, pad, pad, pad, pad, cv::BORDER_CONSTANT, cv::Scalar(0));
	cv::Rect box = cv::boundingRect(clone_mask);
	cv::seamlessClone(src, dst, clone_mask, box.tl() + cv::Point(box.width / 2, box.height / 2), blend,
			cv::NORMAL_CLONE);
	return rgbaOf(blend(cv::Rect(pad, pad, piece.cols, piece.rows)), inside);
}

// GCUT: grab cut of the current image from the mask, the band of width edge along the borders
// being background; the object comes out opaque.
cv::Mat grabCut(cv::Size size, int edge) {
	cv::Mat out(size, CV_8UC4, cv::Scalar::all(0));
	if (image.size() != size || mask.size() != size) return out;
	cv::Mat labels(image.size(), CV_8UC1, cv::Scalar(cv::GC_PR_BGD)), band(image.size(), CV_8UC1, cv::Scalar(255));
	labels.setTo(cv::GC_PR_FGD, mask);
	cv::Rect inner(edge, edge, image.cols - 2 * edge, image.rows - 2 * edge);
	if (inner.width > 0 && inner.height > 0) band(inner).setTo(0);
	labels.setTo(cv::GC_BGD, band);
	cv::Mat bgd_model, fgd_model;
	cv::grabCut(rgbOf(image), labels, cv::Rect(), bgd_model, fgd_model, 5, cv::GC_INIT_WITH_MASK);
	out.setTo(cv::Scalar(0, 0, 255, 255), (labels == cv::GC_FGD) | (labels == cv::GC_PR_FGD));
	return out;
}

void setImage(JNIEnv* env, jobject bitmap) {
	cv::Mat pixels = readBitmap(env, bitmap);
	if (!pixels.empty()) image = pixels;
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_com_gmail_snowboylab_photohackerpro_ImageView_CppInit(JNIEnv* env, jobject, jobject bitmap) {
	setImage(env, bitmap);
	mask.release();
	copies.clear();
}

JNIEXPORT void JNICALL Java_com_gmail_snowboylab_photohackerpro_ImageView_CppInitMask(JNIEnv* env, jobject, jobject bitmap) {
	setImage(env, bitmap);
	mask.release();
}

JNIEXPORT void JNICALL Java_com_gmail_snowboylab_photohackerpro_ImageView_CppUpdata(JNIEnv* env, jobject, jobject bitmap) {
	setImage(env, bitmap);
}

JNIEXPORT void JNICALL Java_com_gmail_snowboylab_photohackerpro_ImageView_CppSetMaskXY(JNIEnv*, jobject,
		jint x, jint y, jfloat angle, jfloat scale, jint id) {
	place_x = x;
	place_y = y;
	place_angle = angle;
	place_scale = scale;
	copy_id = id;
}

JNIEXPORT void JNICALL Java_com_gmail_snowboylab_photohackerpro_ImageView_CppSetID(JNIEnv*, jobject, jint id) {
	copy_id = id;
}

JNIEXPORT void JNICALL Java_com_gmail_snowboylab_photohackerpro_ImageView_CppCallFunction(JNIEnv* env, jobject,
		jobject bitmap, jint type, jint val) {
	cv::Mat pixels = readBitmap(env, bitmap);
	if (pixels.empty()) return;
	try {
		switch (type) {
		case MASK_IN:
			cv::extractChannel(pixels, mask, 3);
			mask = mask > 0;
			cv::flip(mask, mask, 0);
			return;
		case COPY:
			pixels = copyPiece(pixels.size());
			break;
		case CLONING:
			pixels = clonePiece(pixels);
			break;
		case GCUT:
			pixels = grabCut(pixels.size(), val);
			break;
		default:
			editMasked(pixels, type);
		}
		writeBitmap(env, bitmap, pixels);
	} catch (const cv::Exception& e) {
		env->ThrowNew(env->FindClass("java/lang/RuntimeException"), e.what());
	}
}

}  // extern "C"
