package com.lorvevel.libbase.RaceCommand.packet;

/**
 * State of one RACE packet of a stage: not sent (or to be sent again), answered with success, or
 * failed.
 */
public enum PacketStatusEnum {
    /**
     * The state every RacePacket starts in, until setPacketStatusEnum changes it.
     */
    NotSend,
    Success,
    Error,
}
