/*
 * Wraps the MIDP record store used for saves. initStore builds the nine default records. Each
 * static helper opens the store, does one read or write, and closes it in a finally block.
 * Failures print a stack trace and yield 0, null or no change instead of throwing.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class SaveStorage
{
    public final void initStore(final boolean force)
    {
        // Without force, a store that already holds records is kept. countRecords creates the
        // store if it is absent, so a first run sees 0 records and goes on.
        if (!force && countRecords("mapInfor") != 0)
            return;

        RecordStore store = null;
        try
        {
            byte[] mapStateBuffer = new byte[9 * 9];
            byte[] boardBuffer =
            {
                0, -1, -1, -1, -1, -1, -1, -1, -1
            };
            // 主要参数
            byte[] mainVarsBuffer =
            {
                0, 0, 0, 30,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            };
            // 最高关卡
            byte[] maxLevelBuffer = new byte[26];
            // Thirty-three bytes, matching GameData's cell array.
            byte[] progressBuffer = new byte[33];
            // 敌人图鉴解锁
            byte[] unlockBuffer =
            {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0
            };
            byte[] effectBuffer =
            {
                0, 0, 0, 0
            };
            byte[] switchBuffer =
            {
                1, 1, 1
            };

            String STORE = "mapInfor";

            // The store is deleted and recreated first, so the records added below get ids 1 to 9
            // in order. These are the ids GameData reads and writes.
            try
            {
                String[] list = RecordStore.listRecordStores();

                for (int i = 0;
                        list != null && i < list.length;
                        ++i)
                {
                    if (list[i].equals(STORE))
                    {
                        SaveStorage.deleteRecordStore(STORE);
                    }
                }

                RecordStore created = RecordStore.openRecordStore(STORE, true);
                created.closeRecordStore();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            store = RecordStore.openRecordStore("mapInfor", true);

            // The add order fixes the ids: 1 map state, 2 separator bytes, 3 board, 4 main values,
            // 5 max level, 6 progress cells, 7 enemy unlocks, 8 tower cap upgrades, 9 the three
            // switches that load reads as notes.
            store.addRecord(mapStateBuffer, 0, mapStateBuffer.length);
            byte[] seq = "|$|".getBytes();
            store.addRecord(seq, 0, seq.length);
            store.addRecord(boardBuffer, 0, boardBuffer.length);
            // Thirty-four bytes, the 4 + 16 + 4 + 10 that GameData.load reads from record 4.
            store.addRecord(mainVarsBuffer, 0, mainVarsBuffer.length);
            store.addRecord(maxLevelBuffer, 0, maxLevelBuffer.length);
            store.addRecord(progressBuffer, 0, progressBuffer.length);
            store.addRecord(unlockBuffer, 0, unlockBuffer.length);
            store.addRecord(effectBuffer, 0, effectBuffer.length);
            store.addRecord(switchBuffer, 0, switchBuffer.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(store);
        }
    }

    /**
     * 统计存档记录数
     * @param storeName 存档文件名
     * @return 存档记录数
     */
    private static int countRecords(final String storeName)
    {
        int count = 0;

        try
        {
            // Opening with create set to true makes a missing store appear as an empty one.
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            count = store.getNumRecords();
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * 删除文件
     * @param storeName 文件名
     */
    private static void deleteRecordStore(final String storeName)
    {
        try
        {
            String[] list = RecordStore.listRecordStores();

            for (int i = 0; i < list.length; i++)
            {
                if (list[i].equals(storeName))
                {
                    RecordStore.deleteRecordStore(storeName);
                    break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static byte readByte(final String storeName, final int index)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(storeName, false);
            byte[] data = store.getRecord(index);

            // Only the first byte of the record is returned; a missing store or record yields 0.
            return data[0];
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(store);
        }

        return 0;
    }

    public static byte[] readRecord(final String storeName, final int index, final int start, final int end)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(storeName, false);
            byte[] data = store.getRecord(index);
            // When end is not above start, the whole record length is copied. GameData passes 0
            // and 0 to get the full record.
            byte[] temp = new byte[end > start ? end - start : data.length];
            System.arraycopy(data, start, temp, 0, temp.length);

            return temp;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(store);
        }

        return null;
    }

    public static void writeRecord(final String storeName, final int index, final byte[] data)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
            // setRecord only replaces an existing record, so the id must already exist from
            // initStore.
            store.setRecord(index, data, 0, data.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(store);
        }
    }

    private static void close(final RecordStore store)
    {
        try
        {
            // Null is skipped so that callers whose open failed can still call this from finally.
            if (store != null)
                store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
