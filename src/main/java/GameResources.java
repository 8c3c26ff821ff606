/*
 * Loads and releases the game's resources and runs its background music, keeping everything in
 * public static fields that other classes read directly. Textures come from ".p" files;
 * loadTexture rebuilds a full PNG byte array around the stored bytes, fills in the header CRC with
 * crc32, and hands it to Image.createImage. Level files fill three parallel arrays (levelTypes,
 * levelCoords, levelFrames). buildSprites then turns each entry into a Sprite, reusing the loaded
 * data of an earlier entry of the same type. The music methods keep at most one MIDI Player in
 * musicPlayer, and musicMode controls both whether it plays and its volume.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameResources {

    public static Image bgImage;
    public static Image iconImage;
    public static int iconWidth, iconHeight;
    public static Image cursorImage;
    public static Image nameImage;
    public static Image cellImage;
    public static Image monsterImage;
    public static Image arrowImage;
    public static Image jqsImage;
    /**
     * Filled by loadDictionary: a flat byte block read behind a 4-byte length.
     */
    public static byte[] dictionaryBytes;
    /**
     * Filled by loadDictionary: one short array per row, each read behind its own 16-bit length.
     */
    public static short[][] dictionaryShorts;
    /**
     * Only index 2 is assigned by loadImages.
     */
    public static Image[] numberedImages = new Image[3];
    public static Sprite mainSprite;
    public static byte[] levelTypes;
    /**
     * One {x, y} pair per level entry, at the same index as levelTypes and levelFrames.
     */
    public static short[][] levelCoords;
    /**
     * Per entry: [0] is the animation id and [1] the flag byte that Sprite.applyConfig reads,
     * followed by type-dependent parameters.
     */
    public static byte[][] levelFrames;
    public static Sprite[] sprites;
    /**
     * Maps a level entry index to its slot in sprites. createSprite relies on it to find the
     * sprite of an earlier entry.
     */
    public static int[] spriteIndexMap;
    /**
     * Set to the level's entry count by buildSprites. clearExtraSprites uses it as its upper
     * bound, so it must still hold the old count when a level is released.
     */
    public static int spriteCount = 0;
    public static Sprite animSpriteA, animSpriteB, animSpriteC, animSpriteD;
    public static Sprite extraSprite;
    /**
     * Written at offsets 0 and 4 of every rebuilt texture buffer.
     */
    private static int pngSignatureHigh = -1991225785;
    private static int pngSignatureLow = 218765834;
    private static int ihdrChunkType = 1229472850;
    /**
     * Holds the stream only while loadTexture is reading. On success it is closed and reset to
     * null.
     */
    public static DataInputStream imageStream = null;
    private static long[] crcTable = new long[256];
    /**
     * Set to 1 after the first crc32 call fills crcTable, so the table is built only once.
     */
    private static int crcTableReady = 0;
    public static byte currentMusicId = 1;
    /**
     * 0 turns music off. Any other value starts playback at volume musicMode * 12, so mode 5 gives
     * level 60.
     */
    public static byte musicMode = 0;
    /**
     * At most one player exists at a time. startMusic builds one only when this is null, and
     * stopMusicPlayer closes it and clears it.
     */
    private static Player musicPlayer = null;

    public static void loadImages() {
        bgImage = loadTexture("/u/b");
        cursorImage = loadTexture("/u/y");
        nameImage = loadTexture("/u/n");
        cellImage = loadTexture("/u/c");
        monsterImage = loadTexture("/u/mon");
        arrowImage = loadTexture("/u/a");
        iconImage = loadTexture("/u/ic");
        // The icon size is cached once here. A missing icon texture makes loadTexture return null,
        // and these calls would then fail.
        iconWidth = iconImage.getWidth();
        iconHeight = iconImage.getHeight();
        numberedImages[2] = loadTexture("/u/n2");
        jqsImage = loadTexture("/u/jqs");
    }

    public static void loadGameData() {
        readLevelFile();
    }

    public static void initLevel() {
        buildSprites();
        // spriteIndexMap is replaced by whatever Random.sortByY returns. It is not rebuilt until
        // the next buildSprites.
        spriteIndexMap = Random.sortByY(spriteIndexMap);
    }

    public static void loadMap() {
        Camera.load();
    }

    public static void loadScene() {
        Sounds.loadScene();
    }

    public static void cleanupAll() {
        // releaseLevel must run before clearBaseSprites. The extra slots are cleared using
        // spriteCount and the current sprites array.
        releaseLevel();
        clearBaseSprites();
        Camera.releaseCache();
        // The screen gets a chance to free its resources before the reference is dropped.
        if (Midlet.instance.activeScreen != null) {
            Midlet.instance.activeScreen.releaseResources();
            Midlet.instance.activeScreen = null;
        }
        GameData.unloadData();
    }

    public static void releaseLevel() {
        releaseLevelArrays();
        Sounds.reset();
        Camera.unload();
    }

    private static void clearExtraSprites() {
        if (sprites == null) {
            return;
        }
        // Slots 0 to 3 hold the entries flagged 0x10 and are kept here. Only slots from 4 up to
        // spriteCount are cleared.
        for (int i = 4; i < spriteCount; i++) {
            sprites[i] = null;
        }
    }

    private static void clearBaseSprites() {
        // This assumes sprites was built by an earlier buildSprites call.
        for (int i = 0; i < 4; i++) {
            sprites[i] = null;
        }
        animSpriteA = null;
        animSpriteB = null;
        animSpriteC = null;
        animSpriteD = null;
    }

    private static void releaseLevelArrays() {
        clearExtraSprites();
        levelTypes = null;
        levelCoords = null;
        levelFrames = null;
        System.gc();
    }

    private static void readLevelFile() {
        try {
            // levelId 7 gives the path "/w/7.hy".
            String path = new StringBuffer().append("/w/").append(GameState.levelId).append(".hy").toString();
            
            DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
            // The header holds three signed bytes: the map index, then two numbers that are turned
            // into names. For example, 3 becomes "3m" and 5 becomes "5c".
            Camera.mapIndex = dis.readByte();
            Camera.mapName = new StringBuffer().append(dis.readByte()).append("m").toString();
            Camera.altMapName = new StringBuffer().append(dis.readByte()).append("c").toString();
            // The number 11 reuses the "m" name for the alternate map, so "11c" is swapped for
            // "11m".
            if (Camera.altMapName.equals("11c")) {
                Camera.altMapName = "11m";
            }

            // The entry count is read unsigned, so it ranges from 0 to 255. Each entry holds a
            // type byte, two big-endian shorts for x and y, a length byte, and that many frame
            // bytes.
            int levelCount = dis.readUnsignedByte();
            levelTypes = new byte[levelCount];
            levelCoords = new short[levelCount][2];
            levelFrames = new byte[levelCount][];

            for (int levelIndex = 0; levelIndex < levelCount; levelIndex++) {
                levelTypes[levelIndex] = dis.readByte();
                levelCoords[levelIndex][0] = dis.readShort();
                levelCoords[levelIndex][1] = dis.readShort();
                
                byte frameByteCount = dis.readByte();
                levelFrames[levelIndex] = new byte[frameByteCount];

                for (int byteIndex = 0; byteIndex < frameByteCount; byteIndex++) {
                    levelFrames[levelIndex][byteIndex] = dis.readByte();
                }
            }

            dis.close();
            System.gc();
        } catch (IOException ioe) {
        }
    }

    /**
     * Entries with flag 0x10 take slots 0, 1, 2 and so on; all others start at slot 4. Every level
     * has the four heroes as its 0x10 entries (partyIds index slots 0 to 3), so the slots fill the
     * array; with fewer, slot 4 onwards runs past it.
     */
    private static void buildSprites() {
        // Each level entry gets exactly one slot. The 0x10 entries count up from 0 and all other
        // entries count up from 4.
        spriteCount = levelTypes.length;
        int initSlot = 0;
        int copySlot = 4;
        
        sprites = new Sprite[spriteCount];
        spriteIndexMap = new int[spriteCount];

        for (int levelIndex = 0; levelIndex < spriteCount; levelIndex++) {
            // Byte [1] of an entry is its flag byte, the same one Sprite.applyConfig decodes, and
            // it is read unsigned here.
            if ((Random.toUnsigned(levelFrames[levelIndex][1]) & 0x10) != 0) {
                spriteIndexMap[levelIndex] = initSlot;
                initSprite(initSlot, levelIndex);
                initSlot++;
                continue;
            }
            spriteIndexMap[levelIndex] = copySlot;
            initSpriteCopy(copySlot, levelIndex);
            copySlot++;
        }
        // The four shared sprites are loaded after the level entries and kept until
        // clearBaseSprites.
        initFixedSprites();
    }

    private static void initSprite(int slot, int index) {
        // buildSprites allocates a fresh array just before this call, so within that flow the slot
        // is empty and a sprite is always created.
        if (sprites[slot] == null) {
            createSprite(slot, index);
            sprites[slot].applyConfig(levelCoords[index], levelFrames[index]);
        }
        // setStopped stores the inverse of its argument, so false leaves the sprite stopped. This
        // overrides the stop bit that applyConfig set.
        sprites[slot].setStopped(false);
    }

    private static void initFixedSprites() {
        if (animSpriteA == null) {
            // Each shared sprite is loaded only if its field is null. Ids 4, 5, 6 and 202 are read
            // from "/n/<id>.hy".
            animSpriteA = loadSprite(4);
        }
        if (animSpriteB == null) {
            animSpriteB = loadSprite(5);
        }
        if (animSpriteC == null) {
            animSpriteC = loadSprite(6);
        }
        if (animSpriteD == null) {
            animSpriteD = loadSprite(202);
        }

        // Because setStopped inverts its argument, A, B and C end up stopped and D ends up active.
        animSpriteA.setStopped(false);
        animSpriteB.setStopped(false);
        animSpriteC.setStopped(false);
        animSpriteD.setStopped(true);
    }

    private static void initSpriteCopy(int slot, int index) {
        createSprite(slot, index);
        sprites[slot].applyConfig(levelCoords[index], levelFrames[index]);
    }

    private static void createSprite(int slot, int index) {
        if (index > 0) {
            // The scan goes backward to find the nearest earlier entry of the same type. That
            // entry's slot is already in spriteIndexMap because entries are built in order. With
            // types [3, 7, 3], entry 2 copies the sprite built for entry 0 and loads nothing.
            for (int j = index - 1; j >= 0; j--) {
                if (levelTypes[index] == levelTypes[j]) {
                    sprites[slot] = Sprite.copyOf(sprites[spriteIndexMap[j]]);
                    return;
                }
            }
        }
        // No earlier entry shares the type, so the type byte is used as the sprite file id.
        sprites[slot] = loadSprite(levelTypes[index]);
    }

    public static Sprite loadSprite(int spriteId) {
        try {
            String path = new StringBuffer().append("/n/").append(spriteId).append(".hy").toString();
            DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));

            // Part records: an unsigned count followed by 4 bytes each. In Sprite.draw, byte [0]
            // is the vertical shift, byte [1] the horizontal shift, and bytes [2] and [3] are
            // passed with them to the clipped drawing call.
            byte[][] parts = new byte[dis.readUnsignedByte()][4];
            for (int partIndex = 0; partIndex < parts.length; partIndex++) {
                for (int valueIndex = 0; valueIndex < 4; valueIndex++) {
                    parts[partIndex][valueIndex] = dis.readByte();
                }
            }

            // Frames: an unsigned count, then for each frame an unsigned record count and 4 bytes
            // per record. Records 0 and 1 are the two boxes that Sprite.draw copies, and records
            // from 2 up are drawn parts.
            byte[][][] frames = new byte[dis.readUnsignedByte()][][];
            for (int frameIndex = 0; frameIndex < frames.length; frameIndex++) {
                frames[frameIndex] = new byte[dis.readUnsignedByte()][4];
                for (int componentIndex = 0; componentIndex < frames[frameIndex].length; componentIndex++) {
                    for (int valueIndex = 0; valueIndex < 4; valueIndex++) {
                        frames[frameIndex][componentIndex][valueIndex] = dis.readByte();
                    }
                }
            }

            // Animations are run-length coded. The first half of the bytes are repeat counts and
            // the second half are the frame values they repeat. For example, bytes [2, 1, 7, 9]
            // expand to [7, 7, 9].
            byte[][] anims = new byte[dis.readUnsignedByte()][];
            for (int animIndex = 0; animIndex < anims.length; animIndex++) {
                byte[] animBytes = new byte[dis.readUnsignedByte()];
                int sum = 0;
                for (int j = 0; j < animBytes.length; j++) {
                    animBytes[j] = dis.readByte();
                    // Only the first half of the bytes (the counts) are summed, giving the
                    // expanded length. With an odd byte count, the middle byte is left unused.
                    if (j < animBytes.length >> 1) {
                        sum += animBytes[j];
                    }
                }
                anims[animIndex] = new byte[sum];
                int outIndex = 0;
                for (int pairIndex = 0; pairIndex < animBytes.length >> 1; pairIndex++) {
                    for (int repeatIndex = 0; repeatIndex < animBytes[pairIndex]; repeatIndex++) {
                        anims[animIndex][outIndex++] = animBytes[(animBytes.length >> 1) + pairIndex];
                    }
                }
            }

            // The sprite sheet shares the data file's base name, "/n/<id>", and is loaded as a
            // ".p" texture.
            Image image = loadTexture(new StringBuffer().append("/n/").append(spriteId).toString());
            Sprite sprite = new Sprite(image, parts, frames, anims);
            dis.close();
            System.gc();
            return sprite;
        } catch (Exception e) {
            // Any read or decode failure makes the method return null rather than a partial
            // sprite.
            return null;
        }
    }

    public static void loadDictionary() {
        try {
            DataInputStream dis = new DataInputStream("/d/".getClass().getResourceAsStream("/d/zk.hy"));

            // The byte block length is a 4-byte int. The row count and each row length are 16-bit
            // shorts.
            dictionaryBytes = new byte[dis.readInt()];
            for (int i = 0; i < dictionaryBytes.length; i++) {
                dictionaryBytes[i] = dis.readByte();
            }

            dictionaryShorts = new short[dis.readShort()][];
            for (int i = 0; i < dictionaryShorts.length; i++) {
                short len = dis.readShort();
                dictionaryShorts[i] = new short[len];
                for (int j = 0; j < len; j++) {
                    dictionaryShorts[i][j] = dis.readShort();
                }
            }

            dis.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    public static Image loadPng(String path) {
        try {
            return Image.createImage(new StringBuffer().append(path).append(".png").toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The ".p" files hold a 4-byte data length, width, height and a palette size byte, then raw
     * bytes. The PNG signature, header and end chunks around them are rebuilt here.
     */
    public static Image loadTexture(String path) {
        byte[] sizeBytes = new byte[4];

        try {
            imageStream = new DataInputStream(path.getClass().getResourceAsStream(new StringBuffer().append(path).append(".p").toString()));
            imageStream.readFully(sizeBytes);

            // The first four bytes are a big-endian length for the stored payload.
            int size = readInt2(sizeBytes, 0);
            short width = imageStream.readShort();
            short height = imageStream.readShort();
            int paletteSize = imageStream.readByte() & 0xff;

            // 48 extra bytes make room for the 41-byte rebuilt head and the 12-byte end chunk,
            // less the 5 bytes that are part of the stored length. A stored length of 100 gives a
            // 148-byte buffer: 95 bytes are read into offsets 41 to 135, and the last 12 bytes are
            // written by writePngHeader.
            size += 48;
            byte[] pngBytes = new byte[size];
            // Reading starts at offset 41 because writePngHeader fills bytes 0 to 40: signature,
            // chunk length, type, width, height, five header bytes, the CRC, and the next chunk's
            // length and type.
            imageStream.readFully(pngBytes, 41, size - 41 - 12);

            writePngHeader(pngBytes, size, width, height, paletteSize);

            Image image = Image.createImage(pngBytes, 0, size);
            imageStream.close();
            imageStream = null;
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writePngHeader(byte[] data, int length, int width, int height, int paletteSize) throws IOException {
        writeInt(data, 0, pngSignatureHigh);
        writeInt(data, 4, pngSignatureLow);
        // The header chunk's length is 13: width (4), height (4), then the byte at 24 and the four
        // written at 25.
        writeInt(data, 8, 13);
        writeInt(data, 12, ihdrChunkType);
        writeInt(data, 16, width);
        writeInt(data, 20, height);
        data[24] = 8;
        writeInt(data, 25, 50331648);

        byte[] header;
        // The CRC covers the same 17 bytes that sit at offsets 12 to 28, rebuilt separately by
        // buildPngHeader, so the two must stay in step.
        writeInt(data, 29, (int) crc32(header = buildPngHeader(width, height), header.length));
        // Offset 33 holds the palette chunk's length, three bytes per colour.
        writeInt(data, 33, paletteSize * 3);
        writeInt(data, 37, 1347179589);
        // The last 12 bytes are a zero-length end chunk: length, type and its fixed CRC.
        writeInt(data, length - 12, 0);
        writeInt(data, length - 8, 1229278788);
        writeInt(data, length - 4, -1371381630);
    }

    private static byte[] buildPngHeader(int width, int height) {
        // These 17 bytes mirror offsets 12 to 28 of writePngHeader's output and exist only to be
        // checksummed. The caught exception cannot come from writeInt's body.
        byte[] header = new byte[17];
        try {
            writeInt(header, 0, ihdrChunkType);
            writeInt(header, 4, width);
            writeInt(header, 8, height);
            header[12] = 8;
            writeInt(header, 13, 50331648);
        } catch (IOException e) {
        }
        return header;
    }

    private static void writeInt(byte[] data, int offset, int value) throws IOException {
        // The value is written big-endian, most significant byte first. 13 becomes 00 00 00 0D.
        data[offset] = (byte) (value >>> 24 & 0xff);
        data[offset + 1] = (byte) (value >>> 16 & 0xff);
        data[offset + 2] = (byte) (value >>> 8 & 0xff);
        data[offset + 3] = (byte) (value >>> 0 & 0xff);
    }

    private static int readInt2(byte[] bytes, int offset) {
        // Each byte is masked after shifting so a negative byte does not sign-extend over the
        // higher bits. The bytes {0, 0, 1, 0x80} give 384.
        return (bytes[offset + 0] << 24) & 0xff000000 |
               (bytes[offset + 1] << 16) & 0xff0000 |
               (bytes[offset + 2] << 8) & 0xff00 |
               (bytes[offset + 3]) & 0xff;
    }

    private static long crc32(byte[] data, int length) {
        if (crcTableReady == 0) {
            // Builds the 256-entry table for the reflected CRC-32 polynomial 0xEDB88320, as the
            // PNG format uses.
            for (int n = 0; n < 256; n++) {
                long value = n;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1L) != 0) {
                        value = 0xedb88320L ^ (value >> 1);
                    } else {
                        value >>= 1;
                    }
                }
                crcTable[n] = value;
            }
            crcTableReady = 1;
        }

        // The standard table-driven CRC-32 update: start from all ones, fold in one byte per step,
        // and invert at the end. Masking with 0xff keeps a negative data byte to its low 8 bits.
        long crc = 0xffffffffL;
        for (int i = 0; i < length; i++) {
            int index = (int) (crc ^ data[i]) & 0xff;
            crc = crcTable[index] ^ (crc >> 8);
        }
        return crc ^ 0xffffffffL;
    }

    private static byte[] readResource(String path) {
        byte[] data = null;
        try {
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            // The length prefix is assembled big-endian by hand, byte by byte. Any failure leaves
            // the method returning null.
            int byte0 = (stream.read() & 0xff) << 24;
            int byte1 = byte0 | (stream.read() & 0xff) << 16;
            int byte2 = byte1 | (stream.read() & 0xff) << 8;
            int length = byte2 | (stream.read() & 0xff);
            data = new byte[length];
            stream.readFully(data, 0, length);
            stream.close();
            System.gc();
        } catch (Exception e) {
        }
        return data;
    }

    public static void playMusic(byte musicId) {
        // Id 2 means the track is chosen by the level, and -1 means no music is played.
        if (musicId == 2) {
            musicId = musicForLevel();
        }
        if (musicId != -1) {
            startMusic(musicId);
            switch (musicMode) {
                case 0:
                    return;
                default:
                    // startMusic already set the volume if it built a new player. This sets it
                    // again for an existing player.
                    setVolume(musicMode * 12);
                    break;
            }
        }
    }

    private static byte musicForLevel() {
        // The listed levels get track 1 and every other level gets track 2.
        switch (GameState.levelId) {
            case 0:
            case 1:
            case 3:
            case 5:
            case 6:
            case 13:
            case 14:
            case 22:
            case 28:
            case 30:
            case 45:
                return 1;
            default:
                return 2;
        }
    }

    public static void pauseMusic() {
        // With musicMode 0, startMusic already closes the player.
        if (musicMode != 0) {
            stopMusicPlayer();
        }
    }

    private static void startMusic(byte musicId) {
        // The id is recorded even when nothing starts. A player that already exists keeps playing
        // its current track, because a new one is built only after stopMusicPlayer has cleared the
        // field.
        currentMusicId = musicId;
        if (musicMode == 0) {
            stopMusicPlayer();
            return;
        }
        if (musicPlayer == null) {
            try {
                String path = new StringBuffer().append("/u/").append(currentMusicId).append(".hy").toString();
                // The whole MIDI resource is read into memory first and given to
                // Manager.createPlayer as a byte stream.
                InputStream stream = new ByteArrayInputStream(readResource(path));
                musicPlayer = Manager.createPlayer(stream, "audio/midi");
                musicPlayer.realize();
                musicPlayer.prefetch();
                // A loop count of -1 repeats the track indefinitely.
                musicPlayer.setLoopCount(-1);
                setVolume(musicMode * 12);
                musicPlayer.start();
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    private static void setVolume(int volume) {
        try {
            if (musicPlayer == null) {
                return;
            }
            // The control is looked up by name. Players without one are left at their default
            // volume.
            VolumeControl control = (VolumeControl) musicPlayer.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
                control.setMute(false);
            }
        } catch (Exception e) {
        }
    }

    private static void stopMusicPlayer() {
        if (musicPlayer == null) {
            return;
        }
        try {
            // Only a started player needs stop() before close().
            if (musicPlayer.getState() == Player.STARTED) {
                musicPlayer.stop();
            }
            musicPlayer.close();
            musicPlayer = null;
        } catch (MediaException e) {
        }
    }

}
