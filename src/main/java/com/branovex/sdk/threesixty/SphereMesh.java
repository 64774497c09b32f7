package com.branovex.sdk.threesixty;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A Mesh shaped like a Sphere using 64 Latitudes and 128 Longitudes. Vertices Stored as x, y, z, s, t
 */
class SphereMesh {

    //Number of Latitudes, pole to pole; the first and last band are split into four rows each
    private static final int LATITUDES = 64;
    //Number of Longitudes, around the sphere
    private static final int LONGITUDES = 128;
    // Radius, Sphere is centered around origin
    private static final float RADIUS = 100;
    // Buffers holding the Vertices and Indices
    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;
    //Vertex Buffer Objects
    int[] vertexBufferHandle = new int[1];
    int[] indexBufferHandle = new int[1];
    private int indexCount;

    public SphereMesh() {
        buildSphere();
    }

    /*
     * Build the Sphere. Orientation of the sphere can be swapped by swapping the cos/sin in x/y
     */
    private void buildSphere() {
        int latitude, longitude;

        // 64 whole bands plus 3 extra rows at each pole give 71 rows. Each row has 129 vertices of
        // 5 floats: 71 * 129 * 5 = 45795.
        float vertices[] = new float[(LATITUDES + 7) * (LONGITUDES + 1) * 5];
        // Build Vertices
        for (latitude = 0; latitude <= (LATITUDES + 6); latitude++) {

            float t;
            // Rows 0 to 3 and 67 to 70 step a quarter band. Row 2 gives t = 0.5/64, row 10 gives
            // 7/64, row 68 gives 63.5/64, and row 70 reaches 1.
            if (latitude <= 3) {
                t = (float) latitude / 4;
                t = t / 64;
            } else if (latitude >= 67) {
                t = (float) (latitude - 66) / 4;
                t = 63 + t;
                t = t / 64;
            } else {
                t = latitude - 3;
                t = t / 64;
            }

            // t from 0 to 1 maps to -PI/2 to PI/2, one pole to the other.
            float latitudeAngle = (t - 0.5f) * (float) Math.PI;  // Calculate angle for latitude

            float sinLat = (float) Math.sin(latitudeAngle);

            float cosLat = (float) Math.cos(latitudeAngle); // Calculate radius of a circle at this height to build the ring at

            for (longitude = 0; longitude <= LONGITUDES; longitude++) {

                float x = (float) longitude / LONGITUDES;

                // The half-turn offset puts longitude column 0 at angle PI.
                float longitudeAngle = (x + 0.5f) * (float) Math.PI * 2; // Calculate longitude for angle starting center of texture

                int currentPos = latitude * (LONGITUDES + 1) + longitude;
                // The last column repeats column 0's position but keeps its own texture
                // coordinate. s goes from 1 to 0, so the seam does not interpolate back across the
                // whole texture.
                if (longitude == LONGITUDES) {
                    vertices[currentPos * 5 + 0] = vertices[(latitude * (LONGITUDES + 1)) * 5 + 0];
                    vertices[currentPos * 5 + 1] = vertices[(latitude * (LONGITUDES + 1)) * 5 + 1];
                    vertices[currentPos * 5 + 2] = vertices[(latitude * (LONGITUDES + 1)) * 5 + 2];
                } else {
                    // If you want to swap orientation, use the y values for sin/cos, not the x/z ones below
                    vertices[currentPos * 5 + 0] = RADIUS * (float) Math.cos(longitudeAngle) * cosLat;
                    vertices[currentPos * 5 + 1] = RADIUS * (float) Math.sin(longitudeAngle) * cosLat;
                    vertices[currentPos * 5 + 2] = RADIUS * sinLat;
                }

                // Pole rows collapse to one point, so all their vertices sample the texture's
                // horizontal centre.
                if (latitude == 0 || latitude == LATITUDES + 6) {
                    vertices[currentPos * 5 + 3 + 0] = 0.5f;
                } else {
                    vertices[currentPos * 5 + 3 + 0] = 1 - x * 1f;
                }
                vertices[currentPos * 5 + 3 + 1] = (1 - t) * 1f;
            }
        }

        // GL reads vertex data from a direct buffer in native byte order.
        ByteBuffer bBuf = ByteBuffer.allocateDirect(vertices.length * Float.BYTES);
        bBuf.order(ByteOrder.nativeOrder());
        vertexBuffer = bBuf.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);

        //Build Indices
        int numSphereVertices = (LATITUDES + 6) * LONGITUDES * 6;
        short indices[] = new short[numSphereVertices];

        int c = 0;

        for (longitude = 0; longitude < LONGITUDES; longitude++) {
            for (latitude = 0; latitude < LATITUDES + 6; latitude++) {

                int i1 = latitude * (LONGITUDES + 1) + longitude;
                int i2 = latitude * (LONGITUDES + 1) + (longitude + 1);
                int i3 = (latitude + 1) * (LONGITUDES + 1) + longitude;
                int i4 = (latitude + 1) * (LONGITUDES + 1) + (longitude + 1);

                //2 Triangles per latitude block
                indices[c + 0] = (short) i1;
                indices[c + 1] = (short) i2;
                indices[c + 2] = (short) i3;
                indices[c + 3] = (short) i3;
                indices[c + 4] = (short) i2;
                indices[c + 5] = (short) i4;
                c += 6;
            }
        }

        indexCount = indices.length;
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(indexCount * 2);
        byteBuf.order(ByteOrder.nativeOrder());
        indexBuffer = byteBuf.asShortBuffer();
        indexBuffer.put(indices);
        indexBuffer.position(0);

        //Create Buffer Objects
        GLES20.glGenBuffers(1, vertexBufferHandle, 0);
        GLES20.glGenBuffers(1, indexBufferHandle, 0);

        //Load Vertex Buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferHandle[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * Float.BYTES, vertexBuffer, GLES20.GL_STATIC_DRAW);

        //Load Index Buffer
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferHandle[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2, indexBuffer, GLES20.GL_STATIC_DRAW);

        //Data is uploaded, unbind the buffers
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /*
     * Use the Data. Uses the VBO'x loaded in buildSphere not the Buffers.
     */
    public void draw(ExternalTextureProgram mProgram) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferHandle[0]);
        // Stride 20 is 5 floats of 4 bytes. Position is at offset 0 and the texture coordinate at
        // offset 12, after 3 floats.
        GLES20.glVertexAttribPointer(mProgram.positionLocation, 3, GLES20.GL_FLOAT, false, 20, 0);
        GLES20.glEnableVertexAttribArray(mProgram.positionLocation);

        GLES20.glVertexAttribPointer(mProgram.texCoordLocation, 2, GLES20.GL_FLOAT, false, 20, 12);
        GLES20.glEnableVertexAttribArray(mProgram.texCoordLocation);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferHandle[0]);

        // Draw the sphere.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

    }

}
