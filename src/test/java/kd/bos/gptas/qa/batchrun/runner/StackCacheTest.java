/*
 * Checks that popWithStop on a StackCache waits for each slowly pushed piece and returns the
 * pieces in push order. A producer thread pushes one piece every 60 ms, then blocks on the
 * semaphore until the test thread has popped it, so each pop meets an empty cache first.
 */
package kd.bos.gptas.qa.batchrun.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.Semaphore;

import org.junit.jupiter.api.Test;

class StackCacheTest {

    @Test
    void everyPopOfALongAnswerWaitsForItsPiece() throws InterruptedException {
        StackCache cache = new StackCache("slow-answer");
        Semaphore taken = new Semaphore(0);
        Thread callbacks = new Thread(() -> {
            try {
                for (int i = 0; i < 50; i++) {
                    Thread.sleep(60);
                    cache.push("piece" + i);
                    taken.acquire();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        callbacks.start();
        for (int i = 0; i < 50; i++) {
            assertEquals("piece" + i, cache.popWithStop(() -> false));
            taken.release();
        }
        // The producer may still be blocked on the semaphore after its last piece, so interrupting
        // it ends the thread.
        callbacks.interrupt();
    }
}
