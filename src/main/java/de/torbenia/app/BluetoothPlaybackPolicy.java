package de.torbenia.app;

/** Pure playback policy for Bluetooth disconnect and new-wired-output starts. */
final class BluetoothPlaybackPolicy {
    private boolean bluetoothSelected;
    private boolean resumePending;
    private boolean disconnectHandled;
    private long generation;

    void routeSelected(boolean bluetoothActive) {
        bluetoothSelected = bluetoothActive;
        // Disconnect handling is re-armed only when no resume is pending, so a second disconnect
        // cannot overwrite a pending resume.
        if (bluetoothActive && !resumePending) disconnectHandled = false;
    }
    boolean wasBluetoothSelected() { return bluetoothSelected; }
    boolean isResumePending() { return resumePending; }
    long generation() { return generation; }

    void newWiredOutput() {
        if (!resumePending) disconnectHandled = false;
    }

    void manualAction() {
        resumePending = false;
        // Raising the generation invalidates any resume scheduled before this action.
        generation++;
    }

    /** Handles a disconnect once; a resume is kept pending only if Bluetooth was selected. */
    boolean disconnect(boolean playbackWanted, boolean playbackActive) {
        if (disconnectHandled) return false;
        disconnectHandled = true;
        // A resume is only kept pending when audio was playing over Bluetooth.
        resumePending = bluetoothSelected && playbackActive;
        bluetoothSelected = false;
        generation++;
        return playbackWanted || playbackActive;
    }

    /** Resumes once, only while the generation still matches the disconnect decision. */
    boolean consumeResume(long expectedGeneration, boolean bluetoothRouteSelected) {
        if (!resumePending || !bluetoothRouteSelected || expectedGeneration != generation) return false;
        resumePending = false;
        generation++;
        // Marks Bluetooth as selected again, which re-arms disconnect handling.
        routeSelected(true);
        return true;
    }
}
