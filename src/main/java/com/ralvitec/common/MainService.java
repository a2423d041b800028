package com.ralvitec.common;

import com.ralvitec.packet.SystemPerm;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Run state shared by the worker threads (NetInterface, FileTransTask). Not an android Service:
 * nothing starts or binds it, every caller uses the statics.
 */
public class MainService {
    /**
     * 0 = not started, 1 = the worker loops run. The loops read it without the lock, so it is
     * volatile; change it only through atomicSetServiceRunning.
     */
    public static volatile int serviceRunning = 0;
    public static int threadCount = 0;          // worker threads inside their run()
    private static ReadWriteLock serviceLock = new ReentrantReadWriteLock();

    public static void atomicSetServiceRunning(int running) {
        serviceLock.writeLock().lock();
        try {
            serviceRunning = running;
        } finally {
            serviceLock.writeLock().unlock();
        }
    }

    public static void atomicIncThreads() {
        serviceLock.writeLock().lock();
        try {
            threadCount++;
        } finally {
            serviceLock.writeLock().unlock();
        }
    }

    public static void atomicDecThreads() {
        serviceLock.writeLock().lock();
        try {
            threadCount--;
        } finally {
            serviceLock.writeLock().unlock();
        }
    }

    /**
     * Static data the app needs before the first login. Transaction's lists are not loaded here:
     * JlhsApp.initJlhsApp clears them right after this call and loginServer reloads them.
     */
    public static void initAllData() {
        SystemPerm.initSystemPerm();
    }
}
