/*
 * Callbacks fired when a camera surface texture is ready and for each frame.
 */
package com.unity3d.player;

public interface ICameraReadyAble
{
    void SurfaceTextureReady(Object input);
    void FrameReady(Object input, Object width, Object height, int orientation, int rotation, int surfaceTextureId);
}
