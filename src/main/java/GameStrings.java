/*
 * Holds the game's English and Russian display strings as parallel tables, and exposes one
 * language through the current* fields, which setLanguage and applyLanguage repoint together. An
 * index means the same entry in both languages, so callers can use fixed positions whichever
 * language is active. The class also loads images from resources. One path reads an image plus a
 * byte range from a second resource, writes those bytes over one chunk of the image, and
 * recomputes that chunk's CRC-32 before handing the bytes to Image.createImage. Static
 * initialization selects English, which matches the starting language value 0.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class GameStrings {
	/**
	 * Active language code: 0 selects the English tables and 1 the Russian ones. Any other value
	 * is stored, but the current* references are left as they were.
	 */
	public static int language = 0;
	private static final String[] helpRu;
	private static final String[] helpEn;
	private static final String[] menuRu;
	private static final String[] menuEn;
	private static final String[] roundNamesRu;
	private static final String[] roundNamesEn;
	private static final String[] menuItemsRu;
	private static final String[] menuItemsEn;
	private static final String[] optionNamesRu;
	private static final String[] optionNamesEn;
	private static final String[][] optionValuesRu;
	private static final String[][] optionValuesEn;
	private static final String[] teamLabelsRu;
	/**
	 * Slots 0 and 1 hold null, and matchOptionsEn copies those same nulls. Only slots 2 (game
	 * type) and 3 (match length) carry choices in either language.
	 */
	private static final String[][] matchOptionsRu;
	private static final String[] teamLabelsEn;
	private static final String[][] matchOptionsEn;
	private static final String[] tacticsLabelsRu;
	private static final String[] tacticsLabelsEn;
	private static final String[] teamFormLabelsRu;
	private static final String[] teamFormLabelsEn;
	public static final String[] credits = new String[] { 
		"(c) Publisher: Northbeam", "    www.publisher.example", "",
		"(c) Developer:", "                  Lightfield TM", "   www.developer.example" };
	private static final String[][] teamNamesRu;
	private static final String[][] teamNamesEn;
	public static String helpText;
	/**
	 * These references are replaced wholesale on each language change. An array fetched and kept
	 * by a caller goes on showing the old language.
	 */
	public static String[] currentHelpControls;
	public static String[] currentMenuTitles;
	public static String[] currentRoundNames;
	public static String[] currentMenuItems;
	public static String[] currentOptionNames;
	public static String[][] currentOptionValues;
	public static String[] currentTeamLabels;
	public static String[][] currentMatchOptions;
	public static String[] currentTacticsLabels;
	public static String[] currentTeamFormLabels;
	public static String[][] currentTeamNames;
	
	static {
		// Each Ru table has the same length and order as its En twin, for example 24 round/status
		// strings and 21 menu titles each, so an index chosen once works after a switch.
		roundNamesRu = new String[] {
			"1/8 финала", "1/4 финала","1/2 финала","ФИНАЛ","Смена ворот",
			"Вы проиграли", "Победа Ваша!", "Вы выиграли Финал!", "Ничья",
			"ГОЛ!", "Пауза", "Вы уверены?", "Удар от ворот", "Угловой удар",
			"Вбрасывание мяча", "Ввод мяча", "Второй тайм", "Пенальти", 
			"Свободный удар", "Штрафной удар", "Матч", "Вы выиграли матч!",
			"Золотой мяч!", "Групповой этап" };
		helpRu = new String[] { 
			"Управление в игре:", "  1 - Вверх-Влево", "  2 - Вверх", 
			"  3 - Вверх-Вправо", "  4 - Влево", "  5 - Удар", "  6 - Вправо", 
			"  7 - Вниз-Влево", "  8 - Вниз", "  9 - Вниз-Вправо", "", 
			"Везде:", "  * - Звук", "  # - Смена языка" };
		menuRu = new String[] { "Меню", "Профиль", "Настройки","Статистика", "Помощь", "О программе", "назад", "ок", "назад", "больше", "Меню", "Пауза", "удар", "CPU", "Игрок", "Пас", "управл.", "описание", "отмена", "выбор", "повтор" };
		helpEn = new String[] { "Game controls:", "1 - Up-Left", "2 - Up", "3 - Up-Right", "4 - Left", "5 - Kick", "6 - Right", "7 - Down-Left", "8 - Down", "9 - Down-Right", "", "Everywhere:", "*-Sound", "#-Change Lang." };
		menuEn = new String[] { "Menu", "Profile", "Settings", "Statistic", "Help", "About", "back", "ok", "back", "more", "Menu", "Pause", "kick", "CPU", "Player", "Pass", "controls", "deskr.", "cancel", "select", "replay" };
		roundNamesEn = new String[] { "1/8 of FINAL", "1/4 of FINAL", "1/2 of FINAL", "FINAL", "Gates change", "You lose the game!", "You win the game!", "You win FINAL", "Tie up", "GOAL!", "PAUSE", "Are you sure?", "The Goal Kick", "The Corner Kick", "Throw-in", "Kick off", "Half Time", "Penalty", "Free Kick", "Penalty Kick", "Match", "You win the match", "Golden Ball!", "Group Stage" };
		menuItemsRu = new String [] { "Продолжить", "Начать игру", "Быстрая игра", "Профиль", "Настройки", "Помощь","О программе", "Выход" };
		menuItemsEn = new String [] { "Continue", "New game", "Fast Start", "Profile", "Settings", "Help","About", "Exit" };
		optionNamesRu = new String [] { "Сложность", "Звук", "Язык" };
		// The language row is identical in both tables, with English at 0 and Русский at 1. This
		// is the same numbering setLanguage takes.
		optionValuesRu = new String [][] { { "просто", "средне", "сложно" }, { "вкл", "выкл" }, { "English", "Русский" } };
		optionNamesEn = new String [] { "Difficulty", "Sound", "Language" };
		optionValuesEn = new String [][] {{"easy", "medium", "hard"}, {"on", "off"}, {"English", "Русский"}};
		teamLabelsRu = new String [] { "Команда игрока", "Команда CPU", "Тип игры", "Время матча" };
		matchOptionsRu = new String [][] { null, null, { "Матч", "Чемпионат"}, { "1 мин.", "2 мин.", "3 мин.", "5 мин." }};
		teamLabelsEn = new String [] { "Your team", "CPU team", "Game type", "Match Time" };
		matchOptionsEn = new String [][] { matchOptionsRu[0], matchOptionsRu[1], { "Match", "Championship"}, { "1 min.", "2 min.", "3 min.", "5 min." }};
		tacticsLabelsRu = new String [] { "Команда", "Форма", "Тактика", "Формирование" };
		tacticsLabelsEn = new String [] { "Team", "Form", "Tactics", "Formation" };
		teamFormLabelsRu = new String [] { "Команда", "Форма" };
		teamFormLabelsEn = new String [] { "Team", "Form" };
		// Rows are 32 club names, 7 kit colours, 3 tactics and 6 formations. The formation strings
		// are the same in both languages.
		teamNamesRu = new String [][] {
			{
				"Депортиво", "Ливерпуль", "Монако", "Олимпиакос", "Реал",
				"Рома", "Байер", "Динамо Киев", "Бавария", "Ювентус", "Аякс",
				"Маккаби", "МЮ", "Лион", "Спарта", "Фенербахче", "Арсенал",
				"Панатинаикос", "ПСВ", "Русенборг", "Барселона", "Милан",
				"Селтик", "Шахтер", "Валенсия", "Интер", "Андерлехт", "Вердер",
				"Порту", "Челси", "ПСЖ", "ЦСКА Москва"
			},
			{
				"Синяя", "Зеленая", "Желтая", "Красная", "Голубая",	"Сиреневая", "Серая"
			},
			{ "Атака", "Стандартная", "Защита" },
			{ "4-3-3", "4-4-2", "5-3-2", "5-2-3", "3-4-3", "3-3-4" }
		};
		teamNamesEn = new String [][] {
			{
				"Deportivo", "Liverpool", "Monaco", "Olympiacos", "Real Madrid",
				"Roma", "Leverkusen", "Dynamo Kyiv", "Bayern", "Juventus", "Ajax",
				"M. Tel-Aviv", "Man. United", "Lyon", "Sparta", "Fenerbahce", "Arsenal",
				"Panathinaikos", "PSV", "Rosenborg", "Barcelona", "Milan",
				"Celtic", "Shakhtar", "Valencia", "Internazionale ", "Anderlecht", "Bremen",
				"Porto", "Chelsea", "PSG", "CSKA Moskva"
			},
			{
				"DarkBlue", "Green", "Yellow", "Red", "SkyBlue",	"Purple", "Grey"
			},
			{ "Attack", "Standard", "Defense" },
			{ "4-3-3", "4-4-2", "5-3-2", "5-2-3", "3-4-3", "3-3-4" }
		};
		helpText = "  In the main menu choose \"Continue\" to resume the game.\n  To start a new game choose the respective menu item. All the options you have chosen will be taken into account in a new game.\n  \"Fast Start\" item enables you to play a match for a random team with a random opponent right away.\n  In \"Profile\" item you can choose the main game settings, such as your team and your opponents team, as well as change the game type and the match length. These settings will be adjusted only after the start of the new game, except for tactics and formation that will come into effect at the beginning of the nearest match.\n  In \"Settings\" you can change the general application settings, such as the interface language, complexity of the game and the sound. Changes in this submenu come into effect immediately.";
		// Matches language's initial 0, so the tables agree with the code before any language
		// call.
		currentHelpControls = helpEn;
		currentMenuTitles = menuEn;
		currentRoundNames = roundNamesEn;
		currentMenuItems = menuItemsEn;
		currentOptionNames = optionNamesEn;
		currentOptionValues = optionValuesEn;
		currentTeamLabels = teamLabelsEn;
		currentMatchOptions = matchOptionsEn;
		currentTacticsLabels = tacticsLabelsEn;
		currentTeamFormLabels = teamFormLabelsEn;
		currentTeamNames = teamNamesEn;
	}
	
	/**
	 * Switches the active language and also passes the code to Rng.writeSetting under key 2.
	 * applyLanguage does the same switch without that write. A code other than 0 or 1 is written
	 * and stored, but no strings change.
	 */
	public static void setLanguage(int lang) {
		language = lang;
		Rng.writeSetting(2, lang);
		System.out.println("ChangeLang "+lang);
		if (lang == 0) {
			helpText = "  In the main menu choose \"Continue\" to resume the game.\n  To start a new game choose the respective menu item. All the options you have chosen will be taken into account in a new game.\n  \"Fast Start\" item enables you to play a match for a random team with a random opponent right away.\n  In \"Profile\" item you can choose the main game settings, such as your team and your opponents team, as well as change the game type and the match length. These settings will be adjusted only after the start of the new game, except for tactics and formation that will come into effect at the beginning of the nearest match.\n  In \"Settings\" you can change the general application settings, such as the interface language, complexity of the game and the sound. Changes in this submenu come into effect immediately.";
			currentHelpControls = helpEn;
			currentMenuTitles = menuEn;
			currentRoundNames = roundNamesEn;
			currentMenuItems = menuItemsEn;
			currentOptionNames = optionNamesEn;
			currentOptionValues = optionValuesEn;
			currentTeamLabels = teamLabelsEn;
			currentMatchOptions = matchOptionsEn;
			currentTacticsLabels = tacticsLabelsEn;
			currentTeamFormLabels = teamFormLabelsEn;
			currentTeamNames = teamNamesEn;
		} else if (lang == 1) {
			helpText = "  В главном меню выберите \"Продолжить\", чтобы возобновить игру.\n  Для начала новой игры выберите соответствующий пункт меню. Все настройки игры, сделанные Вами будут учтены в новой игре.\n  Пункт \"Быстрая игра\" позволит Вам сразу же сыграть матч за случайную команду со случайным противником.\n  В пункте \"Профиль\" Вы сможете сделать основные игровые настройки, такие как выбор Вашей команды и команды противника, а также изменить тип игры и длительность матча. Эти настройки будут применены только после начала новой игры, за исключением тактики и формирования, которые вступят в силу в начале ближайшего матча.\n  В \"Настройках\" можно изменить общие настройки приложения, такие как язык интерфейса, сложность игры и звук. Изменения в этом подменю вступают в силу немедленно.";
			currentHelpControls = helpRu;
			currentMenuTitles = menuRu;
			currentRoundNames = roundNamesRu;
			currentMenuItems = menuItemsRu;
			currentOptionNames = optionNamesRu;
			currentOptionValues = optionValuesRu;
			currentTeamLabels = teamLabelsRu;
			currentMatchOptions = matchOptionsRu;
			currentTacticsLabels = tacticsLabelsRu;
			currentTeamFormLabels = teamFormLabelsRu;
			currentTeamNames = teamNamesRu;
		}
	}

    /**
     * Same switch as setLanguage but without the Rng.writeSetting call. It fits the case where the
     * code was just read back rather than chosen anew.
     */
    public static void applyLanguage(int lang)
    {
		language = lang;
		System.out.println("ChangeLang "+lang);
		if (lang == 0) {
			helpText = "  In the main menu choose \"Continue\" to resume the game.\n  To start a new game choose the respective menu item. All the options you have chosen will be taken into account in a new game.\n  \"Fast Start\" item enables you to play a match for a random team with a random opponent right away.\n  In \"Profile\" item you can choose the main game settings, such as your team and your opponents team, as well as change the game type and the match length. These settings will be adjusted only after the start of the new game, except for tactics and formation that will come into effect at the beginning of the nearest match.\n  In \"Settings\" you can change the general application settings, such as the interface language, complexity of the game and the sound. Changes in this submenu come into effect immediately.";
			currentHelpControls = helpEn;
			currentMenuTitles = menuEn;
			currentRoundNames = roundNamesEn;
			currentMenuItems = menuItemsEn;
			currentOptionNames = optionNamesEn;
			currentOptionValues = optionValuesEn;
			currentTeamLabels = teamLabelsEn;
			currentMatchOptions = matchOptionsEn;
			currentTacticsLabels = tacticsLabelsEn;
			currentTeamFormLabels = teamFormLabelsEn;
			currentTeamNames = teamNamesEn;
		} else if (lang == 1) {
			helpText = "  В главном меню выберите \"Продолжить\", чтобы возобновить игру.\n  Для начала новой игры выберите соответствующий пункт меню. Все настройки игры, сделанные Вами будут учтены в новой игре.\n  Пункт \"Быстрая игра\" позволит Вам сразу же сыграть матч за случайную команду со случайным противником.\n  В пункте \"Профиль\" Вы сможете сделать основные игровые настройки, такие как выбор Вашей команды и команды противника, а также изменить тип игры и длительность матча. Эти настройки будут применены только после начала новой игры, за исключением тактики и формирования, которые вступят в силу в начале ближайшего матча.\n  В \"Настройках\" можно изменить общие настройки приложения, такие как язык интерфейса, сложность игры и звук. Изменения в этом подменю вступают в силу немедленно.";
			currentHelpControls = helpRu;
			currentMenuTitles = menuRu;
			currentRoundNames = roundNamesRu;
			currentMenuItems = menuItemsRu;
			currentOptionNames = optionNamesRu;
			currentOptionValues = optionValuesRu;
			currentTeamLabels = teamLabelsRu;
			currentMatchOptions = matchOptionsRu;
			currentTacticsLabels = tacticsLabelsRu;
			currentTeamFormLabels = teamFormLabelsRu;
			currentTeamNames = teamNamesRu;
		}

    }
	
    /**
     * Returns null when Image.createImage throws IOException, so callers must handle a null image.
     */
    public static Image loadImage(String name)
    {
        Image image = null;
        try
        {
            image = Image.createImage(name);
        }
        catch(IOException ioexception)
        {
            System.out.println("Error " + name);
            ioexception.printStackTrace();
        }
        return image;
    }

    /**
     * Reads exactly size bytes of the base image and patchLength bytes starting at patchPos in
     * patchName. It overwrites the target chunk with them and decodes the first size bytes. size
     * must match the image resource's real length, since readFully needs that many bytes.
     */
    public static Image loadPatchedImage(String name, int size, String patchName, int patchPos, int patchLength)
    {
        byte data[] = patchData(readResource(name, size), readResourceRange(patchName, patchPos, patchLength));
        return Image.createImage(data, 0, size);
    }

    /**
     * On any failure, including getResourceAsStream returning null for a missing name, the error
     * is printed and the array comes back zero-filled or partly filled rather than throwing.
     */
    private static byte[] readResource(String name, int size)
    {
        byte data[] = new byte[size];
        try
        {
            InputStream stream = GameMidlet.midlet.getClass().getResourceAsStream(name);
            // readFully either fills all size bytes or throws, and the throw lands in the catch
            // above.
            new DataInputStream(stream).readFully(data);
            stream.close();
        }
        catch(Exception exception)
        {
            System.out.println(name);
            exception.printStackTrace();
        }
        return data;
    }

    /**
     * Like readResource, but first skips begin bytes so that the returned array holds bytes begin
     * to begin+size-1 of the resource.
     */
    private static byte[] readResourceRange(String name, int begin, int size)
    {
        byte data[] = new byte[size];
        try
        {
            InputStream stream = GameMidlet.midlet.getClass().getResourceAsStream(name);
            // skip is called once, and its return value is not checked.
            stream.skip(begin);
            new DataInputStream(stream).readFully(data);
            stream.close();
        }
        catch(Exception exception)
        {
            System.out.println(name);
            exception.printStackTrace();
        }
        return data;
    }

    // Copies the replacement bytes over the data of the chunk that follows the header chunk
    // of the image and rewrites that chunk's CRC.
    private static byte[] patchData(byte image[], byte palette[])
    {
        ByteArrayInputStream bain = new ByteArrayInputStream(image);
        DataInputStream in = new DataInputStream(bain);
        try
        {
            // Steps past the first 8 bytes. The int read next is the length of the first chunk.
            in.skip(8L);
            int chunkLength = in.readInt();
            // Each pass skips a chunk's 4-byte type, its data and its 4-byte CRC. It then reads
            // the next chunk's length and type, and keeps going while the type equals the constant
            // below. The stream ends up at the data of the first later chunk whose type differs.
            do
            {
                in.skip(chunkLength + 8);
                chunkLength = in.readInt();
            } while(in.readInt() == 1163152464);
            // Copies only whole 3-byte groups, bounded by both the chunk size and the patch size.
            // With a 48-byte chunk and a 30-byte patch, that is min(16, 10) = 10 groups, or 30
            // bytes, and the chunk's last 18 bytes stay as they were.
            int numColors = Math.min(chunkLength / 3, palette.length / 3);
            // arraycopy writes straight into the backing array and does not move the stream, so
            // the position read next is still the chunk's data start.
            System.arraycopy(palette, 0, image, streamPosition(bain), numColors * 3);
            int offset = streamPosition(bain);
            // The CRC covers the 4-byte type just before the data plus the chunk data, hence the
            // start at offset-4 and the length of chunkLength+4.
            int crc = crc32(image, offset - 4, chunkLength + 4);
            int pos = offset + chunkLength;
            // Stores the CRC big-endian in the 4 bytes right after the chunk data, replacing the
            // old value.
            image[pos++] = (byte)(crc >>> 24 & 0xff);
            image[pos++] = (byte)(crc >>> 16 & 0xff);
            image[pos++] = (byte)(crc >>> 8 & 0xff);
            image[pos++] = (byte)(crc >>> 0 & 0xff);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return image;
    }

    // Returns the current read position of the stream, or -1 on failure.
    private static int streamPosition(InputStream in)
    {
        // Works out the bytes consumed as the available count after reset minus the count before.
        // It then skips forward again to restore the position. This relies on reset returning to
        // the start, which holds for a ByteArrayInputStream with no mark set.
        try
        {
            int avail = in.available();
            in.reset();
            int pos = in.available() - avail;
            in.skip(pos);
            return pos;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Advances a table-driven CRC-32 by one byte. The & 0xff mask discards the sign extension of a
     * negative byte value, and >>> keeps the shift unsigned.
     */
    public static final int crcUpdate(int crc, int data)
    {
        return crcTable[(crc ^ data) & 0xff] ^ crc >>> 8;
    }

    /**
     * Standard CRC-32 over data[offset] to data[offset+length-1]. An out-of-range index is caught
     * and printed, and the partial register value is then returned without the final inversion.
     */
    public static final int crc32(byte data[], int offset, int length)
    {
        // Starts the register at all ones (0xFFFFFFFF).
        int crc = -1;
        try
        {
            for(int i = offset; i < offset + length; i++) {
                crc = crcUpdate(crc, data[i]);
            }

            // -crc - 1 equals ~crc, the final bit inversion of CRC-32.
            crc = -crc - 1;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return crc;
    }

    private static final int crcTable[];

    static
    {
        // Builds the 256-entry lookup table for the reflected polynomial 0xedb88320. Each entry is
        // byte i shifted right eight times, with the polynomial folded in whenever a 1 bit drops
        // out.
        crcTable = new int[256];
        for(int i = 0; i < 256; i++)
        {
            int crc = i;
            for(int j = 0; j < 8; j++) {
                if((crc & 1) != 0) {
                    // For i = 1 this ends as 0x77073096, and i = 0 stays 0.
                    crc = 0xedb88320 ^ crc >>> 1;
                } else {
                    crc >>>= 1;
                }
            }

            crcTable[i] = crc;
        }

    }
	
}
