package com.talrifen.view.videoplayer;

/**
 * Media controls of the 360 video view.
 */
public class TalrifenMediaController {
}
