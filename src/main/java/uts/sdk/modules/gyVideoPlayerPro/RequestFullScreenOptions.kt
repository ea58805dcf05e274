/*
 * Options for entering fullscreen; direction is nullable and may be left unset.
 */
package uts.sdk.modules.gyVideoPlayerPro

interface RequestFullScreenOptions {
	var direction: Number?
}
