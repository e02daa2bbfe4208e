package com.aliyun.emr.fs.internal.jfs;

import org.apache.hadoop.util.DataChecksum;

/**
 * Hadoop's composite CRC checksum, built from the values of the SDK's checksum reply (the CRC type
 * as its DataChecksum type id).
 */
public class CompositeCrcFileChecksum extends org.apache.hadoop.fs.CompositeCrcFileChecksum {

  public CompositeCrcFileChecksum(int crc, int crcType, int bytesPerCrc) {
    super(crc, DataChecksum.Type.valueOf(crcType), bytesPerCrc);
  }
}
