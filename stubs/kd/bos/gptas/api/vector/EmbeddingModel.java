// Stand-in for the host platform's embedding models: two names, so that knowledge bases on different models can be told apart.
package kd.bos.gptas.api.vector;

public enum EmbeddingModel {
    BGE_M3,
    TEXT_EMBEDDING_V2
}
