/*
 * Holds a rectangle's top, left, width and height as mutable numbers, each defaulting to zero.
 */
package uts.sdk.modules.gyVideoPlayerPro

class AndroidPlayerRect {
	var top: Number = 0

	var left: Number = 0

	var width: Number = 0

	var height: Number = 0

	constructor(top: Number = 0, left: Number = 0, width: Number = 0, height: Number = 0) {
		this.top = top
		this.left = left
		this.width = width
		this.height = height
	}
}
