#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
precision mediump float;
uniform samplerExternalOES uTexture;
uniform sampler2D uBgTexture;
uniform int uCount;
in vec2 vTexCoord;
in vec2 vVideoCoord;
out vec4 fragColor;

void main() {
    // The still shows until two frames have been drawn, then the video frame.
    if (uCount < 2) {
        fragColor = texture(uBgTexture, vTexCoord);
    } else {
        fragColor = texture(uTexture, vVideoCoord);
    }
}
