/*
 * Keeps process-wide static state that decides how a new pairing or start entry is handled, and
 * which one local generation native code may read. Every method is synchronized on the class, so
 * the state, the owner, the retained generation and nativeMayRead change together. The expected
 * order is retainGeneration, then beginNativeLaunch, then permitsNativeLaunch at the JNI boundary.
 * abortBeforeNative and markFailed release the generation only while native access has not begun.
 * Once set, nativeMayRead and RESTART_PENDING are cleared only by resetForTests.
 */
package com.github.welnerix.mobiledebug;

/**
 * One debug-process state machine for every pairing/preparation/start entry.
 *
 * <p>A process that has started either loading or running is never reused for a
 * different pairing; the entry is ignored while a restart is already pending.</p>
 */
public final class MobileDebugLifecycle {
    public enum State { IDLE, PREPARING, WAITING_JOIN, ENGINE_LAUNCHED, RESTART_PENDING }
    public enum Decision { START_NOW, RESTART, IGNORE }

    /**
     * Volatile, although every accessor shown here also holds the class lock.
     */
    private static volatile State state = State.IDLE;
    /**
     * Compared by identity, not equals.
     */
    private static Object generationOwner;
    private static MobileDebugContentStore.GenerationRetention generation;
    /**
     * Once true, the mark methods report ENGINE_LAUNCHED instead of an earlier state.
     */
    private static boolean nativeMayRead;

    private MobileDebugLifecycle() {}

    public static synchronized State state() { return state; }

    /**
     * Selects the one local generation for this process.  It stays retained until
     * it is aborted before native launch or the process ends.
     */
    public static synchronized void retainGeneration(Object owner,
        MobileDebugContentStore.GenerationRetention newGeneration) throws MobileDebugError {
        if (owner == null || newGeneration == null || !newGeneration.isActive())
            throw new MobileDebugError("generation_owner_invalid",
                "A live verified local generation owner is required");
        if (state == State.RESTART_PENDING)
            throw new MobileDebugError("restart_required", "The old process must retire before selecting content");
        // The same owner with the same selection is a no-op. A second retention object for that
        // selection is closed so that only one stays held.
        if (generation != null) {
            if (generationOwner != owner || !generation.sameSelection(newGeneration))
                throw new MobileDebugError("generation_in_use",
                    "The process already owns a different content selection");
            if (generation != newGeneration)
                newGeneration.close();
            return;
        }
        // A first selection is refused once native state has been exposed.
        if (nativeMayRead || state == State.ENGINE_LAUNCHED)
            throw new MobileDebugError("restart_required",
                "Native state has already been exposed in this process");
        generationOwner = owner;
        generation = newGeneration;
    }

    /**
     * Marks the retained generation as exposed to native code.  Fails when a
     * restart is pending or native code has already been exposed.
     */
    public static synchronized void beginNativeLaunch(Object owner, String contentId)
        throws MobileDebugError {
        if (state == State.RESTART_PENDING || nativeMayRead)
            throw new MobileDebugError("restart_required",
                "A process restart is pending or native has already been exposed");
        // The content id must match the retained generation as well as the owner.
        if (generationOwner != owner || generation == null || !generation.isActive()
            || !generation.contentId.equals(contentId))
            throw new MobileDebugError("generation_owner_invalid",
                "Native launch does not match the retained local generation");
        nativeMayRead = true;
        state = State.ENGINE_LAUNCHED;
    }

    /** JNI launch boundary: require the exact process-retained generation directory. */
    public static synchronized boolean permitsNativeLaunch(String commandLine, java.io.File installDir) {
        // Every piece of state set by beginNativeLaunch must still hold before the command line is
        // even read.
        if (!nativeMayRead || state != State.ENGINE_LAUNCHED || generationOwner == null
            || generation == null || !generation.isActive() || installDir == null)
            return false;
        // The same "mobiledebug-" name that buildBootstrapCommandLine writes to -server.
        String generationName = "mobiledebug-" + generation.contentId;
        if (!MobileDebugLaunch.matchesNativeSelection(commandLine, generationName))
            return false;
        try {
            // The expected directory is the canonical Update folder plus the generation name. It
            // must equal the retained directory, must already be canonical (no symlink resolving
            // elsewhere) and must exist as a directory. Any IOException denies the launch.
            java.io.File expected = new java.io.File(
                new java.io.File(installDir, "Update").getCanonicalFile(), generationName);
            return expected.equals(generation.generationDirectory)
                && expected.equals(expected.getCanonicalFile()) && expected.isDirectory();
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** Aborts only before native access has been exposed. */
    public static synchronized boolean abortBeforeNative(Object owner) {
        // This refuses after native exposure, during a pending restart, or for a different owner.
        if (generationOwner != owner || nativeMayRead || state == State.RESTART_PENDING)
            return false;
        if (generation != null)
            generation.close();
        generation = null;
        generationOwner = null;
        state = State.IDLE;
        return true;
    }

    /**
     * Before exposure, the owner's generation is aborted. A foreign owner resets to IDLE only when
     * nothing is retained.
     */
    public static synchronized void markFailed(Object owner) {
        if (state == State.RESTART_PENDING)
            return;
        // A failure after exposure stays ENGINE_LAUNCHED, so the next entry asks for a restart.
        if (nativeMayRead) {
            state = State.ENGINE_LAUNCHED;
        } else if (generationOwner == owner) {
            abortBeforeNative(owner);
        } else if (generation == null) {
            state = State.IDLE;
        }
    }

    /** Classifies a new entry into the debug process. */
    public static synchronized Decision onEntry(boolean hotRestartSupported) {
        // Exposure overrides any earlier state that was recorded.
        if (nativeMayRead && state != State.RESTART_PENDING)
            state = State.ENGINE_LAUNCHED;
        // ENGINE_LAUNCHED gives RESTART, and a pending restart gives IGNORE. A loading state gives
        // RESTART only with hot restart, otherwise IGNORE. IDLE gives START_NOW and moves to
        // PREPARING only with hot restart, so without it the state stays IDLE.
        switch (state) {
        case ENGINE_LAUNCHED:
            state = State.RESTART_PENDING;
            return Decision.RESTART;
        case RESTART_PENDING:
            return Decision.IGNORE;
        case PREPARING:
        case WAITING_JOIN:
            if (hotRestartSupported) {
                state = State.RESTART_PENDING;
                return Decision.RESTART;
            }
            return Decision.IGNORE;
        case IDLE:
        default:
            if (hotRestartSupported)
                state = State.PREPARING;
            return Decision.START_NOW;
        }
    }

    /**
     * All mark methods leave a pending restart untouched.
     */
    public static synchronized void markPreparing() {
        if (state != State.RESTART_PENDING)
            state = nativeMayRead ? State.ENGINE_LAUNCHED : State.PREPARING;
    }

    public static synchronized void markWaitingJoin() {
        if (state != State.RESTART_PENDING)
            state = nativeMayRead ? State.ENGINE_LAUNCHED : State.WAITING_JOIN;
    }

    public static synchronized void markEngineLaunched() {
        if (state != State.RESTART_PENDING)
            state = State.ENGINE_LAUNCHED;
    }

    public static synchronized void markIdle() {
        if (state != State.RESTART_PENDING)
            state = nativeMayRead ? State.ENGINE_LAUNCHED : State.IDLE;
    }

    /**
     * This overload ignores ownership and only picks between markEngineLaunched and markIdle.
     */
    public static synchronized void markFailed(boolean engineHandoffStarted) {
        if (engineHandoffStarted)
            markEngineLaunched();
        else
            markIdle();
    }

    /** Test-only reset. */
    public static synchronized void resetForTests() {
        // A retained generation must be released through abortBeforeNative before a reset.
        if (generation != null)
            throw new IllegalStateException("Cannot reset a retained generation; abort before native or exit the process");
        generationOwner = null;
        nativeMayRead = false;
        state = State.IDLE;
    }
}
