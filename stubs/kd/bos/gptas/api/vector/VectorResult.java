// Stand-in for the host platform's vector search hit: a chunk and its distance (smaller is closer).
package kd.bos.gptas.api.vector;

public class VectorResult {
    private final VectorChunk chunk;
    private final float score;

    public VectorResult(VectorChunk chunk, float score) {
        this.chunk = chunk;
        this.score = score;
    }

    public VectorChunk getChunk() {
        return chunk;
    }

    public float getScore() {
        return score;
    }
}
