/*
 * Compiles a vertex shader and a fragment shader, attaches both to a new program and links it, all
 * through GLES20. Every call therefore needs the GL thread's current context. A failed compile or
 * link is logged under TAG with GL's info log, and the handle is returned all the same.
 */
package shaders;

import android.opengl.GLES20;
import android.util.Log;

/** Builds GL programs; needs the GL thread with a current context. */
public final class ShaderProgramFactory {
    private static final String TAG = "ShaderProgramFactory";

    private ShaderProgramFactory() {
    }

    public static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        // GLES20's Java bindings write the queried value into the array at the given offset, here
        // 0.
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
