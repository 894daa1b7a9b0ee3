package com.velnodor.suregna.culab.mode;

/**
 * Task sent as JSON to the device's /add_task and /accelerate_task.
 */
public class TaskRequest {
}
