/*
 * Builds, once at class load, tables that name the fields of FIT messages: each per-message table
 * maps a field number byte to a name, and MESSAGE_PROFILES maps a message number to one of those
 * tables. Each instance holds a message number and a zeroed array with three bytes per field.
 * getFieldName joins the two, resolving a field byte through the table picked by the instance's
 * message number. All lookups miss quietly with null rather than failing.
 */
package app.trip;

import app.intent.Utils;
import java.util.Map;

public final class FitDefinition
{
	public static final StringMap MESSAGE_PROFILES;
	static {
		// Keys are base type bytes. Every entry with the 0x80 bit set names a multi-byte type,
		// from sint16 through uint64z, while the single-byte types lack that bit. The low five
		// bits run from 0 to 16 with no repeats; for example, 0x84 gives 4 for uint16 and 0x0D
		// gives 13 for byte. Keys above 0x7F wrap to negative bytes, so 0x83 is stored as -125.
		StringMap baseTypeNames = new StringMap();
		baseTypeNames.put((byte) 0x00, "enum");
		baseTypeNames.put((byte) 0x01, "sint8");
		baseTypeNames.put((byte) 0x02, "uint8");
		baseTypeNames.put((byte) 0x83, "sint16");
		baseTypeNames.put((byte) 0x84, "uint16");
		baseTypeNames.put((byte) 0x85, "sint32");
		baseTypeNames.put((byte) 0x86, "uint32");
		baseTypeNames.put((byte) 0x07, "string");
		baseTypeNames.put((byte) 0x88, "float32");
		baseTypeNames.put((byte) 0x89, "float64");
		baseTypeNames.put((byte) 0x0A, "uint8z");
		baseTypeNames.put((byte) 0x8B, "uint16z");
		baseTypeNames.put((byte) 0x8C, "uint32z");
		baseTypeNames.put((byte) 0x0D, "byte");
		baseTypeNames.put((byte) 0x8E, "sint64");
		baseTypeNames.put((byte) 0x8F, "uint64");
		baseTypeNames.put((byte) 0x90, "uint64z");

		// Field names for message 18. Keys are cast to byte so that they match getFieldName's byte
		// parameter. That cast turns 0xFE, 0xFD and every number from 0x80 upward into negative
		// values; for example, 0xFD is both stored and looked up as -3.
		StringMap sessionFields = new StringMap();
		Utils.putTwoEntries((byte)0xFE, sessionFields, "message_index", (byte)0xFD, "timestamp");
		Utils.putTwoEntries((byte)0x00, sessionFields, "event", (byte)0x01, "event_type");
		Utils.putTwoEntries((byte)0x02, sessionFields, "start_time", (byte)0x03, "start_position_lat");
		Utils.putTwoEntries((byte)0x04, sessionFields, "start_position_long", (byte)0x05, "sport");
		Utils.putTwoEntries((byte)0x06, sessionFields, "sub_sport", (byte)0x07, "total_elapsed_time");
		Utils.putTwoEntries((byte)0x08, sessionFields, "total_timer_time", (byte)0x09, "total_distance");
		Utils.putTwoEntries((byte)0x0A, sessionFields, "total_cycles", (byte)0x0B, "total_calories");
		// 0x0C has no entry here, so total_fat_calories sits at 0x0D, one number above its place
		// in the lap table.
		Utils.putTwoEntries((byte)0x0D, sessionFields, "total_fat_calories", (byte)0x0E, "avg_speed");
		Utils.putTwoEntries((byte)0x0F, sessionFields, "max_speed", (byte)0x10, "avg_heart_rate");
		Utils.putTwoEntries((byte)0x11, sessionFields, "max_heart_rate", (byte)0x12, "avg_cadence");
		Utils.putTwoEntries((byte)0x13, sessionFields, "max_cadence", (byte)0x14, "avg_power");
		Utils.putTwoEntries((byte)0x15, sessionFields, "max_power", (byte)0x16, "total_ascent");
		Utils.putTwoEntries((byte)0x17, sessionFields, "total_descent", (byte)0x18, "total_training_effect");
		Utils.putTwoEntries((byte)0x19, sessionFields, "first_lap_index", (byte)0x1A, "num_laps");
		Utils.putTwoEntries((byte)0x1B, sessionFields, "event_group", (byte)0x1C, "trigger");
		Utils.putTwoEntries((byte)0x1D, sessionFields, "nec_lat", (byte)0x1E, "nec_long");
		Utils.putTwoEntries((byte)0x1F, sessionFields, "swc_lat", (byte)0x20, "swc_long");
		// 0x21 is skipped between swc_long and normalized_power; a field byte that falls in a hole
		// like this gets null from getFieldName.
		Utils.putTwoEntries((byte)0x22, sessionFields, "normalized_power", (byte)0x23, "training_stress_score");
		Utils.putTwoEntries((byte)0x24, sessionFields, "intensity_factor", (byte)0x25, "left_right_balance");
		// 0x26 to 0x28 have no entry.
		Utils.putTwoEntries((byte)0x29, sessionFields, "avg_stroke_count", (byte)0x2A, "avg_stroke_distance");
		Utils.putTwoEntries((byte)0x2B, sessionFields, "swim_stroke", (byte)0x2C, "pool_length");
		Utils.putTwoEntries((byte)0x2D, sessionFields, "threshold_power", (byte)0x2E, "pool_length_unit");
		Utils.putTwoEntries((byte)0x2F, sessionFields, "num_active_lengths", (byte)0x30, "total_work");
		Utils.putTwoEntries((byte)0x31, sessionFields, "avg_altitude", (byte)0x32, "max_altitude");
		Utils.putTwoEntries((byte)0x33, sessionFields, "gps_accuracy", (byte)0x34, "avg_grade");
		Utils.putTwoEntries((byte)0x35, sessionFields, "avg_pos_grade", (byte)0x36, "avg_neg_grade");
		Utils.putTwoEntries((byte)0x37, sessionFields, "max_pos_grade", (byte)0x38, "max_neg_grade");
		Utils.putTwoEntries((byte)0x39, sessionFields, "avg_temperature", (byte)0x3A, "max_temperature");
		Utils.putTwoEntries((byte)0x3B, sessionFields, "total_moving_time", (byte)0x3C, "avg_pos_vertical_speed");
		Utils.putTwoEntries((byte)0x3D, sessionFields, "avg_neg_vertical_speed", (byte)0x3E, "max_pos_vertical_speed");
		Utils.putTwoEntries((byte)0x3F, sessionFields, "max_neg_vertical_speed", (byte)0x40, "min_heart_rate");
		Utils.putTwoEntries((byte)0x41, sessionFields, "time_in_hr_zone", (byte)0x42, "time_in_speed_zone");
		Utils.putTwoEntries((byte)0x43, sessionFields, "time_in_cadence_zone", (byte)0x44, "time_in_power_zone");
		Utils.putTwoEntries((byte)0x45, sessionFields, "avg_lap_time", (byte)0x46, "best_lap_index");
		// After min_altitude at 0x47 the numbers jump to 0x52, leaving 0x48 to 0x51 unnamed.
		Utils.putTwoEntries((byte)0x47, sessionFields, "min_altitude", (byte)0x52, "player_score");
		Utils.putTwoEntries((byte)0x53, sessionFields, "opponent_score", (byte)0x54, "opponent_name");
		Utils.putTwoEntries((byte)0x55, sessionFields, "stroke_count", (byte)0x56, "zone_count");
		Utils.putTwoEntries((byte)0x57, sessionFields, "max_ball_speed", (byte)0x58, "avg_ball_speed");
		Utils.putTwoEntries((byte)0x59, sessionFields, "avg_vertical_oscillation", (byte)0x5A, "avg_stance_time_percent");
		Utils.putTwoEntries((byte)0x5B, sessionFields, "avg_stance_time", (byte)0x5C, "avg_fractional_cadence");
		Utils.putTwoEntries((byte)0x5D, sessionFields, "max_fractional_cadence", (byte)0x5E, "total_fractional_cycles");
		Utils.putTwoEntries((byte)0x5F, sessionFields, "avg_total_hemoglobin_conc", (byte)0x60, "min_total_hemoglobin_conc");
		Utils.putTwoEntries((byte)0x61, sessionFields, "max_total_hemoglobin_conc", (byte)0x62, "avg_saturated_hemoglobin_percent");
		Utils.putTwoEntries((byte)0x63, sessionFields, "min_saturated_hemoglobin_percent", (byte)0x64, "max_saturated_hemoglobin_percent");
		Utils.putTwoEntries((byte)0x65, sessionFields, "avg_left_torque_effectiveness", (byte)0x66, "avg_right_torque_effectiveness");
		Utils.putTwoEntries((byte)0x67, sessionFields, "avg_left_pedal_smoothness", (byte)0x68, "avg_right_pedal_smoothness");
		// 0x6A to 0x6E are skipped before sport_index at 0x6F.
		Utils.putTwoEntries((byte)0x69, sessionFields, "avg_combined_pedal_smoothness", (byte)0x6F, "sport_index");
		Utils.putTwoEntries((byte)0x70, sessionFields, "time_standing", (byte)0x71, "stand_count");
		Utils.putTwoEntries((byte)0x72, sessionFields, "avg_left_pco", (byte)0x73, "avg_right_pco");
		Utils.putTwoEntries((byte)0x74, sessionFields, "avg_left_power_phase", (byte)0x75, "avg_left_power_phase_peak");
		Utils.putTwoEntries((byte)0x76, sessionFields, "avg_right_power_phase", (byte)0x77, "avg_right_power_phase_peak");
		Utils.putTwoEntries((byte)0x78, sessionFields, "avg_power_position", (byte)0x79, "max_power_position");
		Utils.putTwoEntries((byte)0x7A, sessionFields, "avg_cadence_position", (byte)0x7B, "max_cadence_position");
		Utils.putTwoEntries((byte)0x7C, sessionFields, "enhanced_avg_speed", (byte)0x7D, "enhanced_max_speed");
		Utils.putTwoEntries((byte)0x7E, sessionFields, "enhanced_avg_altitude", (byte)0x7F, "enhanced_min_altitude");
		// From here on, every session key is a negative byte after the cast; 0x80 itself becomes
		// -128, the smallest byte value.
		Utils.putTwoEntries((byte)0x80, sessionFields, "enhanced_max_altitude", (byte)0x81, "avg_lev_motor_power");
		// 0x83 names lev_battery_consumption here, while the same byte names sint16 in the base
		// type table; what a byte means depends only on which map it is looked up in.
		Utils.putTwoEntries((byte)0x82, sessionFields, "max_lev_motor_power", (byte)0x83, "lev_battery_consumption");
		Utils.putTwoEntries((byte)0x84, sessionFields, "avg_vertical_ratio", (byte)0x85, "avg_stance_time_balance");
		// 0x87, 0x88 and 0x8A are unnamed, and 0x8B, the last session entry, is stored as -117.
		Utils.putTwoEntries((byte)0x86, sessionFields, "avg_step_length", (byte)0x89, "total_anaerobic_training_effect");
		sessionFields.put((byte)0x8B, "avg_vam");

		// Field names for message 19. Lap and session share names but not numbers, so the two
		// tables cannot be merged: avg_speed is 0x0E in session and 0x0D here, and sport is 0x05
		// there and 0x19 here. Apart from 0xFE and 0xFD, every lap key stays below 0x80, so it
		// keeps its positive value as a byte.
		StringMap lapFields = new StringMap();
		Utils.putTwoEntries((byte)0xFE, lapFields, "message_index", (byte)0xFD, "timestamp");
		Utils.putTwoEntries((byte)0x00, lapFields, "event", (byte)0x01, "event_type");
		Utils.putTwoEntries((byte)0x02, lapFields, "start_time", (byte)0x03, "start_position_lat");
		Utils.putTwoEntries((byte)0x04, lapFields, "start_position_long", (byte)0x05, "end_position_lat");
		Utils.putTwoEntries((byte)0x06, lapFields, "end_position_long", (byte)0x07, "total_elapsed_time");
		Utils.putTwoEntries((byte)0x08, lapFields, "total_timer_time", (byte)0x09, "total_distance");
		Utils.putTwoEntries((byte)0x0A, lapFields, "total_cycles", (byte)0x0B, "total_calories");
		Utils.putTwoEntries((byte)0x0C, lapFields, "total_fat_calories", (byte)0x0D, "avg_speed");
		Utils.putTwoEntries((byte)0x0E, lapFields, "max_speed", (byte)0x0F, "avg_heart_rate");
		Utils.putTwoEntries((byte)0x10, lapFields, "max_heart_rate", (byte)0x11, "avg_cadence");
		Utils.putTwoEntries((byte)0x12, lapFields, "max_cadence", (byte)0x13, "avg_power");
		Utils.putTwoEntries((byte)0x14, lapFields, "max_power", (byte)0x15, "total_ascent");
		Utils.putTwoEntries((byte)0x16, lapFields, "total_descent", (byte)0x17, "intensity");
		Utils.putTwoEntries((byte)0x18, lapFields, "lap_trigger", (byte)0x19, "sport");
		// 0x1B to 0x1F have no entry between event_group and num_lengths.
		Utils.putTwoEntries((byte)0x1A, lapFields, "event_group", (byte)0x20, "num_lengths");
		Utils.putTwoEntries((byte)0x21, lapFields, "normalized_power", (byte)0x22, "left_right_balance");
		// 0x24 has no entry.
		Utils.putTwoEntries((byte)0x23, lapFields, "first_length_index", (byte)0x25, "avg_stroke_distance");
		Utils.putTwoEntries((byte)0x26, lapFields, "swim_stroke", (byte)0x27, "sub_sport");
		Utils.putTwoEntries((byte)0x28, lapFields, "num_active_lengths", (byte)0x29, "total_work");
		Utils.putTwoEntries((byte)0x2A, lapFields, "avg_altitude", (byte)0x2B, "max_altitude");
		Utils.putTwoEntries((byte)0x2C, lapFields, "gps_accuracy", (byte)0x2D, "avg_grade");
		Utils.putTwoEntries((byte)0x2E, lapFields, "avg_pos_grade", (byte)0x2F, "avg_neg_grade");
		Utils.putTwoEntries((byte)0x30, lapFields, "max_pos_grade", (byte)0x31, "max_neg_grade");
		Utils.putTwoEntries((byte)0x32, lapFields, "avg_temperature", (byte)0x33, "max_temperature");
		Utils.putTwoEntries((byte)0x34, lapFields, "total_moving_time", (byte)0x35, "avg_pos_vertical_speed");
		Utils.putTwoEntries((byte)0x36, lapFields, "avg_neg_vertical_speed", (byte)0x37, "max_pos_vertical_speed");
		Utils.putTwoEntries((byte)0x38, lapFields, "max_neg_vertical_speed", (byte)0x39, "time_in_hr_zone");
		Utils.putTwoEntries((byte)0x3A, lapFields, "time_in_speed_zone", (byte)0x3B, "time_in_cadence_zone");
		Utils.putTwoEntries((byte)0x3C, lapFields, "time_in_power_zone", (byte)0x3D, "repetition_num");
		Utils.putTwoEntries((byte)0x3E, lapFields, "min_altitude", (byte)0x3F, "min_heart_rate");
		// 0x40 to 0x46 and 0x48 to 0x49 have no entry. Here opponent_score is at 0x4A and
		// player_score comes later at 0x53, whereas in session player_score (0x52) precedes
		// opponent_score (0x53).
		Utils.putTwoEntries((byte)0x47, lapFields, "wkt_step_index", (byte)0x4A, "opponent_score");
		Utils.putTwoEntries((byte)0x4B, lapFields, "stroke_count", (byte)0x4C, "zone_count");
		Utils.putTwoEntries((byte)0x4D, lapFields, "avg_vertical_oscillation", (byte)0x4E, "avg_stance_time_percent");
		Utils.putTwoEntries((byte)0x4F, lapFields, "avg_stance_time", (byte)0x50, "avg_fractional_cadence");
		Utils.putTwoEntries((byte)0x51, lapFields, "max_fractional_cadence", (byte)0x52, "total_fractional_cycles");
		Utils.putTwoEntries((byte)0x53, lapFields, "player_score", (byte)0x54, "avg_total_hemoglobin_conc");
		Utils.putTwoEntries((byte)0x55, lapFields, "min_total_hemoglobin_conc", (byte)0x56, "max_total_hemoglobin_conc");
		Utils.putTwoEntries((byte)0x57, lapFields, "avg_saturated_hemoglobin_percent", (byte)0x58, "min_saturated_hemoglobin_percent");
		// 0x5A has no entry.
		Utils.putTwoEntries((byte)0x59, lapFields, "max_saturated_hemoglobin_percent", (byte)0x5B, "avg_left_torque_effectiveness");
		Utils.putTwoEntries((byte)0x5C, lapFields, "avg_right_torque_effectiveness", (byte)0x5D, "avg_left_pedal_smoothness");
		Utils.putTwoEntries((byte)0x5E, lapFields, "avg_right_pedal_smoothness", (byte)0x5F, "avg_combined_pedal_smoothness");
		// 0x60 and 0x61 have no entry.
		Utils.putTwoEntries((byte)0x62, lapFields, "time_standing", (byte)0x63, "stand_count");
		Utils.putTwoEntries((byte)0x64, lapFields, "avg_left_pco", (byte)0x65, "avg_right_pco");
		Utils.putTwoEntries((byte)0x66, lapFields, "avg_left_power_phase", (byte)0x67, "avg_left_power_phase_peak");
		Utils.putTwoEntries((byte)0x68, lapFields, "avg_right_power_phase", (byte)0x69, "avg_right_power_phase_peak");
		Utils.putTwoEntries((byte)0x6A, lapFields, "avg_power_position", (byte)0x6B, "max_power_position");
		Utils.putTwoEntries((byte)0x6C, lapFields, "avg_cadence_position", (byte)0x6D, "max_cadence_position");
		Utils.putTwoEntries((byte)0x6E, lapFields, "enhanced_avg_speed", (byte)0x6F, "enhanced_max_speed");
		Utils.putTwoEntries((byte)0x70, lapFields, "enhanced_avg_altitude", (byte)0x71, "enhanced_min_altitude");
		Utils.putTwoEntries((byte)0x72, lapFields, "enhanced_max_altitude", (byte)0x73, "avg_lev_motor_power");
		Utils.putTwoEntries((byte)0x74, lapFields, "max_lev_motor_power", (byte)0x75, "lev_battery_consumption");
		Utils.putTwoEntries((byte)0x76, lapFields, "avg_vertical_ratio", (byte)0x77, "avg_stance_time_balance");
		// The last lap entry, avg_vam, is at 0x79, whereas session puts avg_vam at 0x8B.
		Utils.putTwoEntries((byte)0x78, lapFields, "avg_step_length", (byte)0x79, "avg_vam");

		// Field names for message 20. Unlike the session and lap tables, this one has no 0xFE
		// message_index entry, only the 0xFD timestamp, and it is filled through putTwoEntriesCopy
		// instead of putTwoEntries. A name can sit at a third number here: gps_accuracy is 0x33 in
		// session, 0x2C in lap and 0x1F in record.
		StringMap recordFields = new StringMap();
		Utils.putTwoEntriesCopy((byte)0xFD, recordFields, "timestamp", (byte)0x00, "position_lat");
		Utils.putTwoEntriesCopy((byte)0x01, recordFields, "position_long", (byte)0x02, "altitude");
		Utils.putTwoEntriesCopy((byte)0x03, recordFields, "heart_rate", (byte)0x04, "cadence");
		Utils.putTwoEntriesCopy((byte)0x05, recordFields, "distance", (byte)0x06, "speed");
		Utils.putTwoEntriesCopy((byte)0x07, recordFields, "power", (byte)0x08, "compressed_speed_distance");
		Utils.putTwoEntriesCopy((byte)0x09, recordFields, "grade", (byte)0x0A, "resistance");
		Utils.putTwoEntriesCopy((byte)0x0B, recordFields, "time_from_course", (byte)0x0C, "cycle_length");
		// 0x0E to 0x10 have no entry; speed_1s follows temperature at 0x11.
		Utils.putTwoEntriesCopy((byte)0x0D, recordFields, "temperature", (byte)0x11, "speed_1s");
		Utils.putTwoEntriesCopy((byte)0x12, recordFields, "cycles", (byte)0x13, "total_cycles");
		// 0x14 to 0x1B have no entry.
		Utils.putTwoEntriesCopy((byte)0x1C, recordFields, "compressed_accumulated_power", (byte)0x1D, "accumulated_power");
		Utils.putTwoEntriesCopy((byte)0x1E, recordFields, "left_right_balance", (byte)0x1F, "gps_accuracy");
		Utils.putTwoEntriesCopy((byte)0x20, recordFields, "vertical_speed", (byte)0x21, "calories");
		// 0x22 to 0x26 have no entry.
		Utils.putTwoEntriesCopy((byte)0x27, recordFields, "vertical_oscillation", (byte)0x28, "stance_time_percent");
		Utils.putTwoEntriesCopy((byte)0x29, recordFields, "stance_time", (byte)0x2A, "activity_type");
		Utils.putTwoEntriesCopy((byte)0x2B, recordFields, "left_torque_effectiveness", (byte)0x2C, "right_torque_effectiveness");
		Utils.putTwoEntriesCopy((byte)0x2D, recordFields, "left_pedal_smoothness", (byte)0x2E, "right_pedal_smoothness");
		Utils.putTwoEntriesCopy((byte)0x2F, recordFields, "combined_pedal_smoothness", (byte)0x30, "time128");
		Utils.putTwoEntriesCopy((byte)0x31, recordFields, "stroke_type", (byte)0x32, "zone");
		Utils.putTwoEntriesCopy((byte)0x33, recordFields, "ball_speed", (byte)0x34, "cadence256");
		Utils.putTwoEntriesCopy((byte)0x35, recordFields, "fractional_cadence", (byte)0x36, "total_hemoglobin_conc");
		Utils.putTwoEntriesCopy((byte)0x37, recordFields, "total_hemoglobin_conc_min", (byte)0x38, "total_hemoglobin_conc_max");
		Utils.putTwoEntriesCopy((byte)0x39, recordFields, "saturated_hemoglobin_percent", (byte)0x3A, "saturated_hemoglobin_percent_min");
		// 0x3C and 0x3D have no entry, and neither do 0x3F to 0x42 after device_index.
		Utils.putTwoEntriesCopy((byte)0x3B, recordFields, "saturated_hemoglobin_percent_max", (byte)0x3E, "device_index");
		Utils.putTwoEntriesCopy((byte)0x43, recordFields, "left_pco", (byte)0x44, "right_pco");
		Utils.putTwoEntriesCopy((byte)0x45, recordFields, "left_power_phase", (byte)0x46, "left_power_phase_peak");
		Utils.putTwoEntriesCopy((byte)0x47, recordFields, "right_power_phase", (byte)0x48, "right_power_phase_peak");
		// 0x4A to 0x4D and 0x4F to 0x50 have no entry.
		Utils.putTwoEntriesCopy((byte)0x49, recordFields, "enhanced_speed", (byte)0x4E, "enhanced_altitude");
		Utils.putTwoEntriesCopy((byte)0x51, recordFields, "battery_soc", (byte)0x52, "motor_power");
		Utils.putTwoEntriesCopy((byte)0x53, recordFields, "vertical_ratio", (byte)0x54, "stance_time_balance");
		// 0x56 to 0x5A have no entry.
		Utils.putTwoEntriesCopy((byte)0x55, recordFields, "step_length", (byte)0x5B, "absolute_pressure");
		Utils.putTwoEntriesCopy((byte)0x5C, recordFields, "depth", (byte)0x5D, "next_stop_depth");
		Utils.putTwoEntriesCopy((byte)0x5E, recordFields, "next_stop_time", (byte)0x5F, "time_to_surface");
		Utils.putTwoEntriesCopy((byte)0x60, recordFields, "ndl_time", (byte)0x61, "cns_load");
		// n2_load at 0x62 ends the record table. No record key reaches 0x80, so 0xFD is the only
		// one stored as a negative byte.
		recordFields.put((byte)0x62, "n2_load");

		// Field names for message 206, keyed 0x0 to 0xF with 0xB and 0xC absent. These keys are
		// small enough that the byte casts leave them unchanged.
		StringMap fieldDefinitionNames = new StringMap();
		fieldDefinitionNames.put((byte)0x0, "developer_data_index");
		fieldDefinitionNames.put((byte)0x1, "field_definition_number");
		fieldDefinitionNames.put((byte)0x2, "fit_base_type_id");
		fieldDefinitionNames.put((byte)0x3, "field_name");
		fieldDefinitionNames.put((byte)0x4, "array");
		fieldDefinitionNames.put((byte)0x5, "components");
		fieldDefinitionNames.put((byte)0x6, "scale");
		fieldDefinitionNames.put((byte)0x7, "offset");
		fieldDefinitionNames.put((byte)0x8, "units");
		fieldDefinitionNames.put((byte)0x9, "bits");
		fieldDefinitionNames.put((byte)0xA, "accumulate");
		fieldDefinitionNames.put((byte)0xD, "fit_base_unit_id");
		fieldDefinitionNames.put((byte)0xE, "native_mesg_num");
		fieldDefinitionNames.put((byte)0xF, "native_field_num");

		// Field names for message 207, keyed 0x0 to 0x4 with no gaps.
		StringMap developerDataIdNames = new StringMap();
		developerDataIdNames.put((byte)0x0, "developer_id");
		developerDataIdNames.put((byte)0x1, "application_id");
		developerDataIdNames.put((byte)0x2, "manufacturer_id");
		developerDataIdNames.put((byte)0x3, "developer_data_index");
		developerDataIdNames.put((byte)0x4, "application_version");

		// Keys are message numbers cast to short to match the short globalMesgNum that
		// getFieldName looks up. Any other message number, such as 21, finds no table, and every
		// field name for it comes back null.
		StringMap profiles = new StringMap();
		profiles.put((short)18, sessionFields);
		profiles.put((short)19, lapFields);
		profiles.put((short)20, recordFields);
		profiles.put((short)206, fieldDefinitionNames);
		profiles.put((short)207, developerDataIdNames);
		
		MESSAGE_PROFILES = profiles;
	}
	
	/**
	 * The message number that selects this instance's field table in getFieldName; for example, 20
	 * selects the record names.
	 */
	public final short globalMesgNum;
	/**
	 * Three bytes per field, sized once by the constructor; the final reference means the array is
	 * never replaced, only its contents written.
	 */
	public final byte[] fieldDefs;
	/**
	 * Set to null by the constructor and not final, so code that reads it must handle null until
	 * an array is assigned.
	 */
	public byte[] devFieldDefs;

	/**
	 * The constructor does not set it, so it starts at 0.
	 */
	public int count;

	public FitDefinition(final short globalMesgNum, final byte numFields)
	{
		this.globalMesgNum = globalMesgNum;
		// Masking with 0xFF reads numFields as unsigned: a count byte of (byte)0xC8 gives 200
		// fields and a 600-byte array, whereas the signed value -200 would make the size negative
		// and throw NegativeArraySizeException.
		fieldDefs = new byte[(numFields & 0xFF) * 3];
		devFieldDefs = null;
	}

	/**
	 * Two lookups: globalMesgNum picks a table from MESSAGE_PROFILES, then def picks a name within
	 * it. The result is null when the message has no table or the field has no entry. For example,
	 * message 20 with def 0x06 gives speed, while message 20 with def 0x0E gives null.
	 */
	public final String getFieldName(final byte def) {
		final Map profile = (Map) MESSAGE_PROFILES.get(globalMesgNum);
		if (profile != null) {
			return (String) profile.get(def);
		} else {
			return null;
		}
	}
}
