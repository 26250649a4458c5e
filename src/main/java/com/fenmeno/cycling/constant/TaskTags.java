package com.fenmeno.cycling.constant;

/** Names of the TaskSchedulers and tags of the tasks they run. */
public final class TaskTags {

	public static final class Blink {
		public static final String BLINK_SCHEDULER = "Blink";
		public static final String BLINK_TASK_STOP = "Blink.stop";
	}

	public static final class Map {
		public static final String NAME = "Map";
		public static final String SNAPSHOT_TIMEOUT = "Map.snapshotTimeout";
	}
}
