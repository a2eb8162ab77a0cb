#version 300 es
uniform mat4 uMVPMatrix;
uniform mat4 uTransformM;
layout(location = 0) in vec3 aPosition;
layout(location = 1) in vec2 aTexCoord;
out vec2 vTexCoord;
out vec2 vVideoCoord;

void main() {
    gl_Position = uMVPMatrix * vec4(aPosition, 1.0);
    vTexCoord = aTexCoord;
    vVideoCoord = (uTransformM * vec4(aTexCoord, 0.0, 1.0)).xy;
}
