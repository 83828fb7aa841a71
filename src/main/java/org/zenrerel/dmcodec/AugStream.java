package org.zenrerel.dmcodec;

import org.zenrerel.util.SemaBuffer;

/**
 * The data and error-correction codewords of one symbol, in symbol order. Codeword i of each
 * area belongs to block i mod blocks; each block is a Reed-Solomon code over GF(256) with the
 * prime polynomial 301 and generator roots alpha^1 to alpha^k.
 */
public class AugStream {
    /**
     * Twice 255 entries so products and quotients need no mod 255: LOG[a]+LOG[b] reaches 508 and
     * LOG[a]+255-LOG[b] reaches 509.
     */
    static final int EXP[] = new int[510];
    static final int LOG[] = new int[256];

    static {
        int x = 1;
        for(int i = 0; i < 255; i++) {
            EXP[i] = EXP[i + 255] = x;
            // LOG[0] is never set; mul checks both operands for zero before the lookup, div checks
            // its dividend.
            LOG[x] = i;
            x <<= 1;
            // Past 8 bits, XOR with 301 clears bit 8 and reduces by the prime polynomial.
            if(x > 255)
                x ^= 301;
        }
    }

    int codewords[];
    int dataCount;
    int blocks;

    /**
     * codewords null stands for a symbol of no ECC200 square size.
     */
    AugStream(int codewords[], int dataCount, int blocks) {
        this.codewords = codewords;
        this.dataCount = dataCount;
        this.blocks = blocks;
    }

    static int mul(int a, int b) {
        if(a == 0 || b == 0)
            return 0;
        return EXP[LOG[a] + LOG[b]];
    }

    static int div(int a, int b) {
        if(a == 0)
            return 0;
        return EXP[LOG[a] + 255 - LOG[b]];
    }

    /**
     * Corrects each block in place, up to half its error codewords. True only when every block
     * ends with all syndromes zero.
     */
    public boolean correctErrors() {
        if(codewords == null)
            return false;
        // Error codewords split evenly among blocks: 144x144 gives 620 / 10 = 62 per block.
        int eccPerBlock = (codewords.length - dataCount) / blocks;
        for(int b = 0; b < blocks; b++) {
            // For 144x144 the first 8 blocks hold 156 data codewords and the last 2 hold 155.
            int data = dataCount / blocks + (b < dataCount % blocks ? 1 : 0);
            int index[] = new int[data + eccPerBlock];
            // Data codeword i of block b sits at b + i*blocks in the data area.
            for(int i = 0; i < data; i++)
                index[i] = b + i * blocks;
            // Error codewords follow all data codewords and are interleaved the same way.
            for(int i = 0; i < eccPerBlock; i++)
                index[data + i] = dataCount + b + i * blocks;
            int block[] = new int[index.length];
            for(int i = 0; i < index.length; i++)
                block[i] = codewords[index[i]];
            // On failure, earlier blocks stay corrected in codewords and this block is left as
            // read.
            if(!correctBlock(block, eccPerBlock))
                return false;
            for(int i = 0; i < index.length; i++)
                codewords[index[i]] = block[i];
        }
        return true;
    }

    /**
     * S[j] = r(alpha^(j+1)), the first codeword being the highest power.
     */
    static int[] syndromes(int block[], int k) {
        int s[] = new int[k];
        for(int j = 0; j < k; j++)
            for(int i = 0; i < block.length; i++)
                s[j] = mul(s[j], EXP[j + 1]) ^ block[i];
        return s;
    }

    static boolean allZero(int s[]) {
        for(int j = 0; j < s.length; j++)
            if(s[j] != 0)
                return false;
        return true;
    }

    /**
     * Berlekamp-Massey for the error locator, Chien search for the positions and Forney for the
     * values.
     */
    static boolean correctBlock(int block[], int k) {
        int s[] = syndromes(block, k);
        if(allZero(s))
            return true;
        int n = block.length;
        int c[] = new int[k + 1];
        int b[] = new int[k + 1];
        c[0] = b[0] = 1;
        int l = 0;
        int m = 1;
        // m counts the steps since b last changed; lastDiscrepancy is the discrepancy that went
        // with that b.
        int lastDiscrepancy = 1;
        for(int r = 0; r < k; r++) {
            int d = s[r];
            for(int i = 1; i <= l; i++)
                d ^= mul(c[i], s[r - i]);
            if(d == 0) {
                m++;
                continue;
            }
            int t[] = new int[k + 1];
            // t keeps c from before the update and becomes the new b when the locator grows.
            System.arraycopy(c, 0, t, 0, k + 1);
            int coef = div(d, lastDiscrepancy);
            for(int i = 0; i + m <= k; i++)
                c[i + m] ^= mul(coef, b[i]);
            // The locator grows only when 2l <= r, the Berlekamp-Massey length rule.
            if(2 * l <= r) {
                l = r + 1 - l;
                b = t;
                lastDiscrepancy = d;
                m = 1;
            } else {
                m++;
            }
        }
        // A locator for more than k/2 errors is beyond what the block can correct.
        if(2 * l > k)
            return false;
        // omega(x) = S(x) * lambda(x) mod x^k
        int omega[] = new int[k];
        for(int i = 0; i < k; i++)
            for(int j = 0; j <= i && j <= l; j++)
                omega[i] ^= mul(s[i - j], c[j]);
        int found = 0;
        for(int pos = 0; pos < n; pos++) {
            // Codeword pos stands at power n-1-pos; its locator's inverse is alpha^-(n-1-pos).
            int xInv = EXP[(255 - (n - 1 - pos) % 255) % 255];
            if(eval(c, l, xInv) != 0)
                continue;
            int derivative = 0;
            // In characteristic 2 the formal derivative keeps only odd terms: lambda'(x) is the
            // sum of c[i] x^(i-1) for odd i.
            for(int i = 1; i <= l; i += 2)
                derivative ^= mul(c[i], power(xInv, i - 1));
            if(derivative == 0)
                return false;
            // The roots start at alpha^1, so the Forney value is omega(X^-1) / lambda'(X^-1) with
            // no extra factor.
            block[pos] ^= div(eval(omega, k - 1, xInv), derivative);
            found++;
        }
        // Fewer roots than the locator degree means the locator does not split over the block's n
        // positions.
        if(found != l)
            return false;
        return allZero(syndromes(block, k));
    }

    static int eval(int p[], int degree, int x) {
        int y = 0;
        for(int i = degree; i >= 0; i--)
            y = mul(y, x) ^ p[i];
        return y;
    }

    static int power(int x, int e) {
        int y = 1;
        for(int i = 0; i < e; i++)
            y = mul(y, x);
        return y;
    }

    /**
     * The data codewords, corrected, as a MsgStream; MsgStream handles the pads.
     */
    public MsgStream toDataStream() {
        SemaBuffer data = new SemaBuffer(dataCount);
        // After correction, the first dataCount codewords are the data ones.
        for(int i = 0; i < dataCount; i++)
            data.setChar(i, codewords[i]);
        return new MsgStream(data);
    }
}
