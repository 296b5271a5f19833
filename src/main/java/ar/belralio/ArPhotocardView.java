/*
 * Draws the live camera image as a full-screen background and renders a textured, lit photo card
 * in 3D on top of it, driven by an ARCore session. The constructor fills the card vertex buffer
 * and sets up a continuous GLES 2.0 renderer. onSurfaceCreated compiles both shader programs,
 * creates the camera and card textures and uploads the rounded photo. onDrawFrame then updates the
 * session each frame, posts throttled light data and a one-time readiness message to
 * ArConfig.handler, finds or drops an anchor, and passes the matrices and lighting values it
 * computes to drawPhotocard. ArConfig supplies card shape, placement mode, offsets, rotations and
 * scale, and is read every frame.
 */
package ar.belralio;

import mathutil.MathUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import messages.LightEstimateMessage;

import com.google.ar.core.Anchor;
import com.google.ar.core.Camera;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.LightEstimate;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.Trackable;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;

import shaders.ShaderProgramFactory;

import tasks.ActionRunnable;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The view is its own renderer, so every callback below and every task queued with queueEvent runs
 * on the GLSurfaceView render thread, which owns all GL objects and the anchor.
 */
public final class ArPhotocardView extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * False until the first TRACKING frame or the 90-frame timeout in onDrawFrame;
     * resetAnchorState clears it, so the readiness message is posted once per reset.
     */
    public final AtomicBoolean sessionReady;
    /**
     * Written by setArSession on the caller's thread and read by the GL thread each frame;
     * volatile makes the new reference visible there.
     */
    public volatile Session arSession;
    /**
     * Direct, native-order copy of backgroundQuadCoords; GL reads client-side vertex arrays
     * straight from this memory at draw time.
     */
    public final FloatBuffer backgroundCoordBuffer;
    public int backgroundProgram;
    public int bgPositionAttrib;
    public int bgTexCoordAttrib;
    public int bgTextureUniform;
    /**
     * Stays -1 until onSurfaceCreated generates the texture; it is handed to the session on every
     * frame.
     */
    public int cameraTextureId;
    /**
     * Null until a plane hit or the fallback pose creates one; cleared when it stops tracking or
     * on reset.
     */
    public Anchor anchor;
    /**
     * Starts at 0, so the first updated frame always reports light data.
     */
    public long lastLightUpdateMillis;
    public int photocardProgram;
    public int mvpUniform;
    public int textureUniform;
    public int ambientUniform;
    public int lightDirUniform;
    public int lightSpecUniform;
    public int positionAttrib;
    public int texCoordAttrib;
    public int photocardTextureId;
    public final float[] projectionMatrix;
    public final float[] viewMatrix;
    public final float[] modelMatrix;
    public final float[] mvpMatrix;
    public final float[] modelViewMatrix;
    public int viewWidth;
    public int viewHeight;
    /**
     * NDC corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right. They
     * are also the input points that transformCoordinates2d maps to camera-texture UVs.
     */
    public final float[] backgroundQuadCoords;
    /**
     * Interleaved x, y, z, u, v floats rewritten by buildGeometry. 1920 bytes hold 480 floats,
     * which is 16 segments × 6 vertices × 5 floats; the flat quad uses only 20.
     */
    public final FloatBuffer photocardVertexBuffer;
    /**
     * Selects the draw mode in drawPhotocard: a 4-vertex triangle strip when true, GL_TRIANGLES
     * over vertexCount vertices when false.
     */
    public boolean useQuadGeometry;
    public int vertexCount;
    /**
     * Frames updated since the last reset. It drives the 45-frame fallback anchor and the 90-frame
     * readiness timeout, and keeps counting after readiness.
     */
    public int waitFrames;
    /**
     * One counter shared by three log sites with caps of 3, 5 and 10. Earlier logs use up the
     * budget: after 3 null-session frames, the tracking log gets only 7 more lines.
     */
    public int logFrameCount;

    public ArPhotocardView(Context context) {
        super(context, null);
        sessionReady = new AtomicBoolean(false);
        cameraTextureId = -1;
        photocardTextureId = -1;
        projectionMatrix = new float[16];
        viewMatrix = new float[16];
        modelMatrix = new float[16];
        mvpMatrix = new float[16];
        modelViewMatrix = new float[16];
        viewWidth = 1;
        viewHeight = 1;
        backgroundQuadCoords = new float[]{-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};
        FloatBuffer coordBuffer = ByteBuffer.allocateDirect(backgroundQuadCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        coordBuffer.put(backgroundQuadCoords);
        coordBuffer.position(0);
        backgroundCoordBuffer = coordBuffer;
        // Room for up to 16 curved segments (6 vertices x 5 floats each)
        photocardVertexBuffer = ByteBuffer.allocateDirect(1920).order(ByteOrder.nativeOrder()).asFloatBuffer();
        useQuadGeometry = true;
        vertexCount = 4;
        // Keeps the EGL context across onPause where the device allows it, so programs and
        // textures need not be rebuilt on every resume.
        this.setPreserveEGLContextOnPause(true);
        // The client version and config chooser must be set before setRenderer; GLSurfaceView
        // rejects these calls once a renderer exists.
        this.setEGLContextClientVersion(2);
        // Eight bits each for RGBA, a 16-bit depth buffer and no stencil buffer.
        this.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        this.setRenderer(this);
        this.setRenderMode(RENDERMODE_CONTINUOUSLY);
        // Fills the vertex buffer before any frame is drawn. loadPhotocardTexture rebuilds it so
        // ArConfig shape changes take effect when the surface is recreated.
        this.buildGeometry();
    }

    /**
     * Public entry to resetAnchorState. It changes anchor, waitFrames and sessionReady, which
     * onDrawFrame reads on the GL thread.
     */
    public static void clearAnchor(ArPhotocardView view) {
        resetAnchorState(view);
    }

    // Runs on the GL thread after a new session has been set.
    private static final void resetAnchorState(ArPhotocardView view) {
        // Detaching releases the anchor from the session. Zeroing waitFrames and clearing
        // sessionReady makes onDrawFrame repeat the readiness wait and the anchor search, with the
        // 45- and 90-frame thresholds counted from zero.
        Anchor current = view.anchor;
        if (current != null) {
            current.detach();
        }
        view.anchor = null;
        view.waitFrames = 0;
        view.sessionReady.set(false);
    }

    /**
     * True only when the HDR main light intensity has at least three components whose sum exceeds
     * 1e-4. For example, {0.00003, 0.00003, 0.00003} sums to 0.00009 and gives false. Callers use
     * it to decide whether the HDR direction, intensity and harmonics are worth reading.
     */
    public static boolean hasValidLightIntensity(LightEstimate estimate) {
        float[] intensity = estimate.getEnvironmentalHdrMainLightIntensity();
        if (intensity == null) {
            return false;
        } else if (intensity.length < 3) {
            return false;
        } else {
            float sum = intensity[0] + intensity[1] + intensity[2];
            return sum > 1.0E-4F;
        }
    }

    public final void buildGeometry() {
        // The card is 0.22 world units wide, which is 22 cm in ARCore's metre-based world space.
        float cardHalfWidth = 0.11F;
        // Half-height of the card: 0.11 divided by the aspect ratio, with the ratio kept between
        // 0.25 and 4. For example, a ratio of 0.5 gives 0.22.
        float cardHalfHeight = cardHalfWidth / MathUtils.clamp(ArConfig.aspectRatio, 0.25F, 4.0F);
        if (ArConfig.surfaceStyle.equals("curvedSegments")) {
            // Curved card: two triangles per segment along an arc
            useQuadGeometry = false;
            // Clamped to 3..16 so segments × 30 floats never exceeds the 480 floats
            // photocardVertexBuffer holds.
            int segments = MathUtils.clampInt(ArConfig.curveSegmentCount, 3, 16);
            float angle = (float)Math.toRadians(MathUtils.clamp(ArConfig.curveArcDegrees, 5.0F, 120.0F));
            double halfAngle = angle / 2.0F;
            float sinHalf = (float)Math.sin(halfAngle);
            // Radius chosen so the chord across the whole arc equals the card width:
            // 2·r·sin(angle/2) = 0.22. For a 60° arc, sinHalf is 0.5 and r is 0.22.
            float radiusSafe = cardHalfWidth / (sinHalf < 1.0E-4F ? 1.0E-4F : sinHalf);
            float step = angle / segments;
            // Subtracting r·cos(angle/2) from each z puts the arc's two ends at z = 0, so the
            // middle bulges toward +z by r·(1 − cos). For 60°: 0.22 − 0.1905 ≈ 0.03.
            float centerOffset = (float)Math.cos(halfAngle);
            ArrayList<Float> vertices = new ArrayList<>(segments * 30);

            for(int segment = 0; segment < segments; ++segment) {
                // The centre angle of each segment. For 3 segments over 60°, step is 20° and the
                // centres fall at −20°, 0° and 20°.
                double midAngle = -angle / 2.0F + (segment + 0.5F) * step;
                float sinA = (float)Math.sin(midAngle);
                float cosA = (float)Math.cos(midAngle);
                float x = radiusSafe * sinA;
                float z = radiusSafe * cosA - radiusSafe * centerOffset;
                // The doubling and halving cancel, leaving r·sin(step/2): half the chord length of
                // one segment.
                float halfWidth = radiusSafe * 2.0F * (float)Math.sin(step / 2.0F) / 2.0F;
                // u runs 0..1 across the segments, so the image spans the whole arc.
                float u0 = (float)segment / segments;
                float u1 = (float)(segment + 1) / segments;
                // Offsets along the tangent at the segment centre, so each segment is a flat strip
                // perpendicular to its radius.
                float dx = cosA * halfWidth;
                float dz = -sinA * halfWidth;
                float lx = x - dx;
                float rx = x + dx;
                float lz = z - dz;
                float rz = z + dz;
                // Two triangles per segment, (BL, BR, TL) and (BR, TR, TL). v is 1 at the bottom
                // and 0 at the top because texImage2D places the bitmap's top row at t = 0.
                addVertex(vertices, lx, -cardHalfHeight, lz, u0, 1.0F);
                addVertex(vertices, rx, -cardHalfHeight, rz, u1, 1.0F);
                addVertex(vertices, lx, cardHalfHeight, lz, u0, 0.0F);
                addVertex(vertices, rx, -cardHalfHeight, rz, u1, 1.0F);
                addVertex(vertices, rx, cardHalfHeight, rz, u1, 0.0F);
                addVertex(vertices, lx, cardHalfHeight, lz, u0, 0.0F);
            }

            // Always segments × 6. For example, 16 segments give 96 vertices.
            vertexCount = vertices.size() / 5;
            // clear resets position and limit so the puts start at index 0. The later position(0)
            // rewinds the buffer for the attribute pointers.
            photocardVertexBuffer.clear();
            for (float value : vertices) {
                photocardVertexBuffer.put(value);
            }
            photocardVertexBuffer.position(0);
        } else {
            // The flat card lies in the z = 0 plane, with its four vertices in the same strip
            // order as backgroundQuadCoords.
            useQuadGeometry = true;
            vertexCount = 4;
            float[] quad = new float[]{-cardHalfWidth, -cardHalfHeight, 0.0F, 0.0F, 1.0F, cardHalfWidth, -cardHalfHeight, 0.0F, 1.0F, 1.0F, -cardHalfWidth, cardHalfHeight, 0.0F, 0.0F, 0.0F, cardHalfWidth, cardHalfHeight, 0.0F, 1.0F, 0.0F};
            photocardVertexBuffer.clear();
            photocardVertexBuffer.put(quad);
            photocardVertexBuffer.position(0);
        }

    }

    /**
     * Appends one vertex in the 5-float x, y, z, u, v layout that drawPhotocard's 20-byte stride
     * expects.
     */
    public static final void addVertex(ArrayList<Float> list, float x, float y, float z, float u, float v) {
        list.add(x);
        list.add(y);
        list.add(z);
        list.add(u);
        list.add(v);
    }

    /**
     * Must run on the GL thread after photocardTextureId has been generated, as it is at the end
     * of onSurfaceCreated. A null path, missing file or failed decode is only logged and leaves
     * the texture with no image data.
     */
    public final void loadPhotocardTexture() {
        this.buildGeometry();
        String path = ArConfig.texturePath;
        if (path == null) {
            Log.w("ArPhotocardArCore", "\ud14d\uc2a4\ucc98 \uacbd\ub85c\uac00 null");
        } else {
            File file = new File(path);
            if (!file.exists()) {
                Log.e("ArPhotocardArCore", "\ud14d\uc2a4\ucc98 \ud30c\uc77c \uc5c6\uc74c: " + path);
            } else {
                Bitmap raw = BitmapFactory.decodeFile(path);
                if (raw == null) {
                    Log.e("ArPhotocardArCore", "\ud14d\uc2a4\ucc98 \ub514\ucf54\ub529 \uc2e4\ud328: " + path);
                } else {
                    int width = raw.getWidth();
                    int height = raw.getHeight();
                    // An ARGB_8888 copy is used so the rounded corners can hold alpha 0.
                    Bitmap rounded = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(rounded);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    RectF rect = new RectF(0.0F, 0.0F, raw.getWidth(), raw.getHeight());
                    // The corner radius is 6% of the shorter side. For example, a 1000×1500 photo
                    // gets 60-pixel corners.
                    float radius = Math.min(raw.getWidth(), raw.getHeight()) * 0.06F;
                    // Mask the photo with a rounded rectangle
                    canvas.drawRoundRect(rect, radius, radius, paint);
                    // SRC_IN keeps photo pixels only where the rounded rectangle was drawn, so the
                    // corners stay transparent. drawPhotocard's alpha blending then hides them.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(raw, 0.0F, 0.0F, paint);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, photocardTextureId);
                    // Uploads level 0 only; the LINEAR minification filter set in onSurfaceCreated
                    // needs no mipmaps.
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, rounded, 0);
                    Log.d("ArPhotocardArCore", "\ud14d\uc2a4\ucc98 \ub85c\ub4dc \uc131\uacf5: " + rounded.getWidth() + "x" + rounded.getHeight());
                    // Recycling after the upload is possible because GL keeps its own copy of the
                    // pixels.
                    rounded.recycle();
                    if (rounded != raw) {
                        raw.recycle();
                    }
                }

            }
        }
    }

    /**
     * The reset is queued to the GL thread so the anchor is detached on the thread that uses it in
     * onDrawFrame. Events queued there run before the next frame.
     */
    public final void setArSession(Session session) {
        Log.d("ArPhotocardArCore", "setArSession: session=" + (session != null ? "NOT_NULL" : "NULL"));
        this.arSession = session;
        this.queueEvent(new AnchorResetTask(this, 0));
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        // The background shader passes NDC positions through unchanged and samples a
        // samplerExternalOES, the texture type the camera stream is written to.
        String bgVertex = "#version 100\nattribute vec4 a_Position;\nattribute vec2 a_TexCoord;\nvarying vec2 v_TexCoord;\nvoid main() {\n  gl_Position = a_Position;\n  v_TexCoord = a_TexCoord;\n}\n";
        String bgFragment = "#version 100\n#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 v_TexCoord;\nuniform samplerExternalOES sTexture;\nvoid main() {\n  gl_FragColor = texture2D(sTexture, v_TexCoord);\n}\n";
        backgroundProgram = ShaderProgramFactory.createProgram(bgVertex, bgFragment);
        bgPositionAttrib = GLES20.glGetAttribLocation(backgroundProgram, "a_Position");
        bgTexCoordAttrib = GLES20.glGetAttribLocation(backgroundProgram, "a_TexCoord");
        bgTextureUniform = GLES20.glGetUniformLocation(backgroundProgram, "sTexture");
        // The camera texture is bound as GL_TEXTURE_EXTERNAL_OES with clamp and linear filtering,
        // matching the background shader's sampler.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        cameraTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // The card shader uses a fixed normal and view vector of (0,1,0), and lit = ambient +
        // 0.35·diffuse + specular^16·u_LightSpec. With the defaults (0.85, (0.3,1,0.2), 0.35),
        // diffuse is about 0.94, specular about 0.27 and lit about 1.45, so colours are
        // brightened. Alpha comes from the texture.
        String objVertex = "#version 100\nuniform mat4 u_MVP;\nattribute vec3 a_Position;\nattribute vec2 a_TexCoord;\nvarying vec2 v_TexCoord;\nvoid main() {\n  v_TexCoord = a_TexCoord;\n  gl_Position = u_MVP * vec4(a_Position, 1.0);\n}\n";
        String objFragment = "#version 100\nprecision mediump float;\nvarying vec2 v_TexCoord;\nuniform sampler2D u_Texture;\nuniform float u_Ambient;\nuniform vec3 u_LightDir;\nuniform float u_LightSpec;\nvoid main() {\n  vec4 c = texture2D(u_Texture, v_TexCoord);\n  vec3 n = vec3(0.0, 1.0, 0.0);\n  vec3 l = normalize(u_LightDir);\n  float diff = max(dot(n, l), 0.0);\n  vec3 v = vec3(0.0, 1.0, 0.0);\n  vec3 h = normalize(l + v);\n  float spec = pow(max(dot(n, h), 0.0), 16.0) * u_LightSpec;\n  float lit = u_Ambient + diff * 0.35 + spec;\n  gl_FragColor = vec4(c.rgb * lit, c.a);\n}\n";
        photocardProgram = ShaderProgramFactory.createProgram(objVertex, objFragment);
        mvpUniform = GLES20.glGetUniformLocation(photocardProgram, "u_MVP");
        textureUniform = GLES20.glGetUniformLocation(photocardProgram, "u_Texture");
        ambientUniform = GLES20.glGetUniformLocation(photocardProgram, "u_Ambient");
        lightDirUniform = GLES20.glGetUniformLocation(photocardProgram, "u_LightDir");
        lightSpecUniform = GLES20.glGetUniformLocation(photocardProgram, "u_LightSpec");
        positionAttrib = GLES20.glGetAttribLocation(photocardProgram, "a_Position");
        texCoordAttrib = GLES20.glGetAttribLocation(photocardProgram, "a_TexCoord");
        int[] photocardTextures = new int[1];
        GLES20.glGenTextures(1, photocardTextures, 0);
        photocardTextureId = photocardTextures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, photocardTextureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Runs last because it binds photocardTextureId, which is generated just above.
        this.loadPhotocardTexture();
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        // The stored size sets the screen-centre point used by the anchor hit test.
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
        Session session = arSession;
        if (session != null) {
            // The display geometry is always reported as ROTATION_0. It is sent only here, when
            // the surface changes, and only if a session already exists.
            session.setDisplayGeometry(Surface.ROTATION_0, width, height);
        }

    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        // Cleared every frame, so the screen stays black while there is no session or a frame is
        // skipped.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        Session session = arSession;
        if (session == null) {
            if (logFrameCount < 3) {
                Log.w("ArPhotocardArCore", "onDrawFrame: session=NULL (skip #" + logFrameCount + ")");
                ++logFrameCount;
            }

        } else {
            try {
                // The camera texture is handed over before update. If this fails, the frame is
                // skipped after a capped log line.
                session.setCameraTextureName(cameraTextureId);
            } catch (Exception e) {
                if (logFrameCount < 5) {
                    Log.e("ArPhotocardArCore", "onDrawFrame: setCameraTextureName \uc2e4\ud328", e);
                    ++logFrameCount;
                }
                return;
            }

            Frame frame;
            try {
                // A CameraNotAvailableException skips only this frame; other exceptions from
                // update are not caught here.
                frame = session.update();
            } catch (CameraNotAvailableException e) {
                Log.e("ArPhotocardArCore", "onDrawFrame: session.update() \uc2e4\ud328", e);
                return;
            }
            Camera camera = frame.getCamera();
            long nowMs = System.currentTimeMillis();
            // Report light estimation at most every 200 ms
            if (nowMs - lastLightUpdateMillis >= 200) {
                lastLightUpdateMillis = nowMs;
                LightEstimate lightEstimate = frame.getLightEstimate();
                if (lightEstimate.getState() == LightEstimate.State.VALID) {
                    HashMap<String, Object> lightData = new HashMap<>();
                    // Scaled by 1000 and clamped to 0..1500. For example, a pixel intensity of
                    // 0.45 becomes 450.
                    double ambientIntensity = lightEstimate.getPixelIntensity() * 1000.0;
                    if (ambientIntensity < 0.0) {
                        ambientIntensity = 0.0;
                    } else if (ambientIntensity > 1500.0) {
                        ambientIntensity = 1500.0;
                    }
                    lightData.put("ambientIntensity", ambientIntensity);

                    float[] iColorCorrection = new float[4];
                    lightEstimate.getColorCorrection(iColorCorrection, 0);
                    double red = iColorCorrection[0];
                    double blue = iColorCorrection[2];
                    // Red more than 12% above blue gives 4200, blue more than 12% above red gives
                    // 7200, otherwise 6500. For example, red 1.0 and blue 0.85: 0.85 × 1.12 =
                    // 0.952 < 1.0, so 4200.
                    lightData.put("colorTemperature", red > blue * 1.12 ? 4200.0 :
                            (blue > red * 1.12 ? 7200.0 : 6500.0));

                    boolean reflectionProbeAvailable = hasValidLightIntensity(lightEstimate);
                    lightData.put("reflectionProbeAvailable", reflectionProbeAvailable);
                    if (reflectionProbeAvailable) {
                        float[] direction = lightEstimate.getEnvironmentalHdrMainLightDirection();
                        if (direction != null && direction.length >= 3) {
                            lightData.put("mainLightDirectionX", (double) direction[0]);
                            lightData.put("mainLightDirectionY", (double) direction[1]);
                            lightData.put("mainLightDirectionZ", (double) direction[2]);
                        }

                        float[] intensity = lightEstimate.getEnvironmentalHdrMainLightIntensity();
                        if (intensity != null && intensity.length >= 3) {
                            double intensityValue = (intensity[0] + intensity[1] + intensity[2]) / 3.0;
                            lightData.put("mainLightIntensity", intensityValue);
                        }
                        float[] harmonics = lightEstimate.getEnvironmentalHdrAmbientSphericalHarmonics();
                        // The harmonics are 9 coefficients with interleaved RGB, 27 floats in all,
                        // split here into one 9-entry list per channel.
                        if (harmonics != null && harmonics.length >= 27) {
                            List<Double> redList = new ArrayList<>(9);
                            List<Double> greenList = new ArrayList<>(9);
                            List<Double> blueList = new ArrayList<>(9);

                            for(int i = 0; i < 9; ++i) {
                                int base = i * 3;
                                redList.add((double) harmonics[base]);
                                greenList.add((double) harmonics[base + 1]);

                                blueList.add((double) harmonics[base + 2]);
                            }

                            lightData.put("sphericalHarmonicsR", redList);
                            lightData.put("sphericalHarmonicsG", greenList);
                            lightData.put("sphericalHarmonicsB", blueList);
                        }
                    }

                    // Posted whenever the estimate is VALID, even without HDR data; in that case
                    // the map carries reflectionProbeAvailable = false and no HDR keys.
                    ArConfig.handler.post(new LightEstimateMessage(23, lightData));
                }
            }

            // The readiness message is sent on the first TRACKING frame. Otherwise it is sent once
            // waitFrames exceeds 90, which happens on the 92nd updated frame after a reset because
            // the counter rises after this check.
            if (!sessionReady.get()) {
                if (logFrameCount < 10) {
                    Log.d("ArPhotocardArCore", "onDrawFrame: trackingState=" + camera.getTrackingState() + ", waitFrames=" + waitFrames);
                    ++logFrameCount;
                }

                int maxWaitFrames = 90;
                if (camera.getTrackingState() == TrackingState.TRACKING) {
                    Log.d("ArPhotocardArCore", "onDrawFrame: TRACKING \u2192 sendArSessionReady");
                    sessionReady.set(true);
                    ArConfig.handler.post(new ActionRunnable(14));
                } else if (waitFrames > maxWaitFrames) {
                    Log.d("ArPhotocardArCore", "onDrawFrame: waitFrames>" + maxWaitFrames + " \u2192 sendArSessionReady (\ud3f4\ubc31)");
                    sessionReady.set(true);
                    ArConfig.handler.post(new ActionRunnable(14));
                }
            }
            ++waitFrames;
            TrackingState trackingState = camera.getTrackingState();
            // While tracking is PAUSED, neither background nor card is drawn, so the frame shows
            // only the cleared colour.
            if (trackingState != TrackingState.PAUSED) {
                // A zero timestamp means the camera has produced no image yet. The background is
                // skipped, but the card can still be drawn.
                if (frame.getTimestamp() != 0L) {

                    float[] outUv = new float[8];
                    // Maps the four NDC corners to camera-texture UVs, 4 points in 8 floats. This
                    // accounts for how the camera image is cropped and rotated to fit the view.
                    frame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, this.backgroundQuadCoords, Coordinates2d.TEXTURE_NORMALIZED, outUv);

                    // float[] -> FloatBuffer로 변환
                    FloatBuffer uvBuffer = ByteBuffer.allocateDirect(outUv.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
                    uvBuffer.put(outUv);
                    uvBuffer.position(0);

                    // With depth test and depth writes off, the background leaves the depth buffer
                    // clear, so the card drawn next is never hidden behind it.
                    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                    GLES20.glDepthMask(false);
                    GLES20.glUseProgram(backgroundProgram);
                    // The camera uses texture unit 0 and drawPhotocard uses unit 1, so the two
                    // bindings never replace each other.
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId);
                    GLES20.glUniform1i(bgTextureUniform, 0);
                    backgroundCoordBuffer.position(0);
                    GLES20.glVertexAttribPointer(bgPositionAttrib, 2, GLES20.GL_FLOAT, false, 0, backgroundCoordBuffer);
                    GLES20.glEnableVertexAttribArray(bgPositionAttrib);
                    uvBuffer.position(0);
                    GLES20.glVertexAttribPointer(bgTexCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, uvBuffer);
                    GLES20.glEnableVertexAttribArray(bgTexCoordAttrib);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                    GLES20.glDisableVertexAttribArray(bgPositionAttrib);
                    GLES20.glDisableVertexAttribArray(bgTexCoordAttrib);
                    GLES20.glDepthMask(true);
                    GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                }

                Anchor currentAnchor;
                // The anchor search runs only while there is no anchor and the camera is tracking.
                // A ray is cast from the screen centre, and the first upward-facing horizontal
                // plane whose hit lies inside its polygon, or which is itself tracking, is
                // accepted.
                if (anchor == null && camera.getTrackingState() == TrackingState.TRACKING) {
                    List<HitResult> hits = frame.hitTest(viewWidth / 2.0F, viewHeight / 2.0F);
                    for (HitResult hit : hits) {
                        Trackable trackable = hit.getTrackable();
                        if (trackable instanceof Plane) {
                            Plane plane = (Plane)trackable;
                            Plane.Type planeType = plane.getType();
                            if (planeType == Plane.Type.HORIZONTAL_UPWARD_FACING && (plane.isPoseInPolygon(hit.getHitPose()) || plane.getTrackingState() == TrackingState.TRACKING)) {
                                anchor = hit.createAnchor();
                                break;
                            }
                        }
                    }

                    // No plane hit: place a fallback anchor in front of the camera
                    if (anchor == null && waitFrames > 45) {
                        Pose cp = camera.getPose();
                        float[] forward = new float[3];
                        cp.getTransformedAxis(2, 1.0F, forward, 0);
                        float[] pos = new float[]{cp.tx() - forward[0] * 0.48F, cp.ty() - 0.12F, cp.tz() - forward[2] * 0.48F};
                        float[] rotation = cp.getRotationQuaternion();
                        anchor = session.createAnchor(new Pose(pos, rotation));
                        Log.d("ArPhotocardArCore", "\ud3f4\ubc31 \uc575\ucee4 \uc0dd\uc131 (\ud3c9\uba74 \ubbf8\uac10\uc9c0)");
                    }
                }

                currentAnchor = anchor;
                // When ArConfig.anchored is false, the card follows the camera every tracked
                // frame. When it is true, the card is drawn at the anchor.
                boolean fixedPlacement = ArConfig.anchored;
                if (!fixedPlacement && camera.getTrackingState() == TrackingState.TRACKING) {
                    // Near and far planes of 0.1 and 100. The card's 0.48 distance sits inside
                    // that range.
                    camera.getProjectionMatrix(projectionMatrix, 0, 0.1F, 100.0F);
                    camera.getViewMatrix(viewMatrix, 0);
                    Pose cp = camera.getPose();
                    float[] cameraPosition = cp.getTranslation();
                    float[] forward = new float[3];
                    // The camera's −Z axis is its viewing direction. The card is placed 0.48 ahead
                    // and 0.05 below along the camera's up axis.
                    cp.getTransformedAxis(2, -1.0F, forward, 0);
                    float[] up = new float[3];
                    cp.getTransformedAxis(1, 1.0F, up, 0);
                    float finalX = cameraPosition[0] + forward[0] * 0.48F + up[0] * -0.05F;
                    float finalY = cameraPosition[1] + forward[1] * 0.48F + up[1] * -0.05F;
                    float finalZ = cameraPosition[2] + forward[2] * 0.48F + up[2] * -0.05F;
                    Matrix.setIdentityM(modelMatrix, 0);
                    Matrix.translateM(modelMatrix, 0, finalX, finalY, finalZ);
                    // Turns the card about world Y so its +Z face points at the camera. For
                    // example, with the camera at the origin and the card at z = −0.48, atan2(0,
                    // 0.48) gives 0°.
                    float rotationToCamera = (float)Math.toDegrees(Math.atan2(cameraPosition[0] - finalX, cameraPosition[2] - finalZ));
                    Matrix.rotateM(modelMatrix, 0, rotationToCamera, 0.0F, 1.0F, 0.0F);
                    // Offsets are scaled by 0.001, and Y is negated so a positive offsetY moves
                    // the card down. Because they are applied after the facing rotation, they act
                    // in the card's own frame. For example, offsetX 50 gives 0.05.
                    float offsetX = ArConfig.offsetX * 0.001F;
                    float offsetY = ArConfig.offsetY * -0.001F;
                    Matrix.translateM(modelMatrix, 0, offsetX, offsetY, 0.0F);
                    // yaw, pitch and roll are taken as radians and converted to degrees for
                    // rotateM. Yaw is negated, and they are applied in yaw, pitch, roll order
                    // before the uniform scale.
                    Matrix.rotateM(modelMatrix, 0, (float)Math.toDegrees(-ArConfig.yaw), 0.0F, 1.0F, 0.0F);
                    Matrix.rotateM(modelMatrix, 0, (float)Math.toDegrees(ArConfig.pitch), 1.0F, 0.0F, 0.0F);
                    Matrix.rotateM(modelMatrix, 0, (float)Math.toDegrees(ArConfig.roll), 0.0F, 0.0F, 1.0F);
                    float scale = ArConfig.scale;
                    Matrix.scaleM(modelMatrix, 0, scale, scale, scale);
                    // MVP = projection · view · model, in the column-major layout
                    // glUniformMatrix4fv receives with transpose false.
                    Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
                    Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);
                    // In follow mode only ambient follows the estimate; light direction and
                    // specular keep these defaults.
                    float ambient = 0.85F;
                    float[] lightDir = new float[]{0.3F, 1.0F, 0.2F};
                    float lightSpec = 0.35F;
                    LightEstimate lightEstimate = frame.getLightEstimate();
                    if (lightEstimate.getState() == LightEstimate.State.VALID) {
                        // For example, a pixel intensity of 0.5 gives 0.6, while 0.2 gives 0.24,
                        // which is raised to 0.35.
                        ambient = MathUtils.clamp(lightEstimate.getPixelIntensity() * 1.2F, 0.35F, 1.4F);
                    }

                    drawPhotocard(ambient, lightDir, lightSpec);
                } else if (currentAnchor != null && currentAnchor.getTrackingState() == TrackingState.TRACKING) {
                    camera.getProjectionMatrix(projectionMatrix, 0, 0.1F, 100.0F);
                    camera.getViewMatrix(viewMatrix, 0);
                    Pose anchorPose = currentAnchor.getPose();
                    float[] anchorTranslation = anchorPose.getTranslation();
                    Matrix.setIdentityM(modelMatrix, 0);
                    // Only the anchor's translation is used; its rotation is ignored and the card
                    // is turned toward the camera below. The card is lifted 0.003 units in Y.
                    Matrix.translateM(modelMatrix, 0, anchorTranslation[0], anchorTranslation[1] + 0.003F, anchorTranslation[2]);
                    Pose cp = camera.getPose();
                    float[] cameraPosition = cp.getTranslation();
                    float rotationToCamera = (float)Math.toDegrees(Math.atan2(cameraPosition[0] - anchorTranslation[0], cameraPosition[2] - anchorTranslation[2]));
                    Matrix.rotateM(modelMatrix, 0, rotationToCamera, 0.0F, 1.0F, 0.0F);
                    float offsetX = ArConfig.offsetX * 0.001F;
                    float offsetY = ArConfig.offsetY * -0.001F;
                    Matrix.translateM(modelMatrix, 0, offsetX, offsetY, 0.0F);
                    Matrix.rotateM(modelMatrix, 0, (float)Math.toDegrees(-ArConfig.yaw), 0.0F, 1.0F, 0.0F);
                    Matrix.rotateM(modelMatrix, 0, (float)Math.toDegrees(ArConfig.pitch), 1.0F, 0.0F, 0.0F);
                    Matrix.rotateM(modelMatrix, 0, (float)Math.toDegrees(ArConfig.roll), 0.0F, 0.0F, 1.0F);
                    float scale = ArConfig.scale;
                    Matrix.scaleM(modelMatrix, 0, scale, scale, scale);
                    Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
                    Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);
                    float ambient = 0.85F;
                    float[] lightDir = new float[]{0.3F, 1.0F, 0.2F};
                    float lightSpec = 0.35F;
                    LightEstimate lightEstimate = frame.getLightEstimate();
                    if (lightEstimate.getState() == LightEstimate.State.VALID) {
                        ambient = MathUtils.clamp(lightEstimate.getPixelIntensity() * 1.2F, 0.35F, 1.4F);
                        if (hasValidLightIntensity(lightEstimate)) {
                            float[] dir = lightEstimate.getEnvironmentalHdrMainLightDirection();
                            if (dir != null && dir.length >= 3) {
                                // Normalised with a 1e-4 floor on the length, so a zero vector
                                // does not divide by zero.
                                float len = (float)Math.sqrt(dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2]);
                                len = Math.max(1.0E-4F, len);
                                lightDir[0] = dir[0] / len;
                                lightDir[1] = dir[1] / len;
                                lightDir[2] = dir[2] / len;
                            }

                            float[] intensity = lightEstimate.getEnvironmentalHdrMainLightIntensity();
                            if (intensity != null && intensity.length >= 3) {
                                float base = (intensity[0] + intensity[1] + intensity[2]) / 3.0F;
                                // Specular strength is the mean channel intensity × 0.4, clamped
                                // to 0.1..1.2. For example, a mean of 2.0 gives 0.8.
                                lightSpec = MathUtils.clamp(base * 0.4F, 0.1F, 1.2F);
                            }
                        }
                    }

                    drawPhotocard(ambient, lightDir, lightSpec);
                } else if (currentAnchor != null && currentAnchor.getTrackingState() != TrackingState.TRACKING) {
                    currentAnchor.detach();
                    anchor = null;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Uses the mvpMatrix the caller has just filled. Alpha blending lets the transparent rounded
     * corners show the background.
     */
    public final void drawPhotocard(float ambient, float[] lightDir, float lightSpec) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(photocardProgram);
        GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvpMatrix, 0);
        GLES20.glUniform1f(ambientUniform, ambient);
        GLES20.glUniform3fv(lightDirUniform, 1, lightDir, 0);
        GLES20.glUniform1f(lightSpecUniform, lightSpec);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, photocardTextureId);
        GLES20.glUniform1i(textureUniform, 1);
        // Interleaved layout: xyz position followed by uv, 5 floats per vertex
        photocardVertexBuffer.position(0);
        // The stride of 20 bytes is 5 floats per vertex, and the position is the first 3 of them.
        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 20, photocardVertexBuffer);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        // GL captures the buffer's current position when the pointer is set, so position(3) makes
        // the UV attribute start at the fourth float.
        photocardVertexBuffer.position(3);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 20, photocardVertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        if (useQuadGeometry) {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        } else {
            // vertexCount covers every segment built by buildGeometry, for example 96 for 16
            // segments.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
        }

        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        // Blending is turned off again so the next frame's background is drawn opaque.
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
