/*
 * Console test that prints spinner-like characters separated by backspaces and 100 ms pauses,
 * using only System.out and Thread.
 */
package com.melnenix.echos.installer.silent;

public class SilentTest {

    
    // ============================= Static Methods =============================
    
    public static void main(String[] args) throws InterruptedException {
        
        // Each pass sleeps eight times for 100 ms, so the 1000 passes take about 800 seconds in
        // all.
        for (int i = 0; i < 1000; i++) {
            System.out.print('|');
            Thread.sleep(100);
            System.out.print('\b');
            Thread.sleep(100);
            System.out.print('/');
            Thread.sleep(100);
            System.out.print('\b');
            Thread.sleep(100);
            System.out.print("--");
            Thread.sleep(100);
            System.out.print(new String());
            Thread.sleep(100);
            System.out.print('\\');
            Thread.sleep(100);
            System.out.print('\b');
            Thread.sleep(100);
        }
    }
    
}
