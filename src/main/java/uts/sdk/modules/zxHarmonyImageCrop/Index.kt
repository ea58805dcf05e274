package uts.sdk.modules.zxHarmonyImageCrop

import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred

/**
 * 裁切 + 旋转 + 压缩并导出为临时文件路径。
 * 仅支持 HarmonyOS 与 iOS，在此平台上返回的 Promise 总是被拒绝。
 *
 * @param options 裁切选项
 * @returns Promise<HarmonyImageCropResult>
 */
val cropRotateImage = fun(
	options: HarmonyImageCropOptions
): UTSPromise<HarmonyImageCropResult> {
	// Options are never read; every call rejects with the same error.
	return UTSPromise<HarmonyImageCropResult> { resolve, reject ->
		reject(UTSError("zx-harmony-image-crop only supports HarmonyOS and iOS"))
	};
}

/**
 * JSON 形态选项的桥接入口。
 */
suspend fun cropRotateImageByJs(options: HarmonyImageCropOptionsJSONObject): Deferred<HarmonyImageCropResult> {
	// An unset src, crop or rotation throws here, before any Promise is created.
	return cropRotateImage(HarmonyImageCropOptions(
		options.src,
		options.crop,
		options.rotation,
		options.maxSide,
		options.quality,
		options.format
	)).toDeferred();
}
