/*
 * Keeps the most recent 8000 packets of 64 bytes each in a fixed ring, overwriting the oldest slot
 * on wrap. Writers take the write lock and readers the read lock. A reader pairs getPosicao, which
 * gives the slot written last, with get to copy a slot out. limpar zeroes every slot but leaves
 * the position unchanged.
 */
package br.com.galnotix.ecumanager.ecu;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BufferCircular {
    public static final int TAM_BUFFER = 8000;
    public static final int TAM_PACOTE = 64;
    /**
     * All 8000 × 64 bytes are allocated up front and reused; no slot is ever replaced, only
     * overwritten.
     */
    private final byte[][] buffer = new byte[TAM_BUFFER][TAM_PACOTE];
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private AtomicInteger indice = new AtomicInteger(0);

    /**
     * The index is advanced before copying, so the first put after construction lands in slot 1,
     * and slot 0 is reached only after wrapping. Exactly 64 bytes are copied: a shorter packet
     * makes arraycopy throw, and bytes past 64 are ignored.
     */
    public void put(byte[] pacote) {
        this.lock.writeLock().lock();
        try {
            int newIdx = incrementarIndice();
            System.arraycopy(pacote, 0, this.buffer[newIdx], 0, TAM_PACOTE);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Advances the index modulo 8000 with a compare-and-set retry loop and returns the new value,
     * so 7999 becomes 0.
     */
    private int incrementarIndice() {
        int curVal;
        int newVal;
        do {
            curVal = this.indice.get();
            newVal = (curVal + 1) % TAM_BUFFER;
        } while (!this.indice.compareAndSet(curVal, newVal));

        return newVal;
    }

    /**
     * Returns a copy, so later puts do not change bytes the caller holds. An idx outside 0–7999
     * throws ArrayIndexOutOfBoundsException.
     */
    public byte[] get(int idx) {
        this.lock.readLock().lock();
        try {
            return this.buffer[idx].clone();
        } finally {
            this.lock.readLock().unlock();
        }
    }

    public int getPosicao() {
        this.lock.readLock().lock();
        try {
            return this.indice.get();
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * The index is not reset, so the next put continues from the current position.
     */
    public void limpar() {
        this.lock.writeLock().lock();
        try {
            for (int i = 0; i < TAM_BUFFER; i++) {
                Arrays.fill(this.buffer[i], (byte) 0);
            }

        } finally {
            this.lock.writeLock().unlock();
        }
    }
}
