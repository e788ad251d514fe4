-- Source of src/main/assets/prayer_times.db (AppConfig.DATABASE_NAME). Rebuild from the project root:
--   rm -f src/main/assets/prayer_times.db && sqlite3 src/main/assets/prayer_times.db < src/main/sql/prayer_times.sql
-- Markers in ad_content/ly_content (AppConfig.EMPTY_STRINGS): [r]..[/r] red, [g]..[/g] bold green,
-- [x]..[/x] dropped, [n]..[/n] grey then a line break.
-- lyrics start/stop are ms into raw/chahada (8 s) and raw/names_of_allah (10 s); one NAMES_OF_GOD row per name row, same order.
PRAGMA user_version = 1;
BEGIN TRANSACTION;

CREATE TABLE category_adkar (ca_id INTEGER PRIMARY KEY, ca_order INTEGER, ca_title TEXT, ca_description TEXT, ca_image TEXT);
CREATE TABLE adkar (ad_id INTEGER PRIMARY KEY, ad_category INTEGER, ad_title TEXT, ad_note TEXT, ad_content TEXT, ad_favorite INTEGER DEFAULT 0);
CREATE TABLE tassabih (ta_id INTEGER PRIMARY KEY, ta_name TEXT, ta_content TEXT, ta_note TEXT, ta_total INTEGER, ta_rest INTEGER);
CREATE TABLE chahada (ch_id INTEGER PRIMARY KEY, ch_langue TEXT, ch_chahada TEXT, ch_order INTEGER);
CREATE TABLE lyrics (ly_id INTEGER PRIMARY KEY, ly_type TEXT, ly_content TEXT, ly_start INTEGER, ly_stop INTEGER);
CREATE TABLE name (na_id INTEGER PRIMARY KEY, na_name TEXT, na_transliteration TEXT, na_meaning TEXT, na_description TEXT, na_image TEXT, na_tafsir TEXT, na_alert INTEGER);
CREATE TABLE sura (su_id INTEGER PRIMARY KEY, su_name TEXT, su_bismillah TEXT, su_bismillah_transliteration TEXT, su_transliteration TEXT, su_type TEXT, su_ayas_count INTEGER, su_revelation_order INTEGER);
CREATE TABLE aya (ay_id INTEGER PRIMARY KEY, ay_sura INTEGER, ay_content TEXT, ay_content_transliteration TEXT);

INSERT INTO category_adkar VALUES (1, 1, 'أذكار الصباح', 'Morning remembrance', 'morning.png');
INSERT INTO category_adkar VALUES (2, 2, 'أذكار المساء', 'Evening remembrance', 'evening.png');
INSERT INTO category_adkar VALUES (3, 3, 'أذكار النوم', 'Remembrance before sleep', 'sleep.png');

INSERT INTO adkar VALUES (1, 1, 'دعاء الصباح', 'مرة واحدة - رواه الترمذي', '[r]اللَّهُمَّ بِكَ أَصْبَحْنَا[/r]، وَبِكَ أَمْسَيْنَا، وَبِكَ نَحْيَا، وَبِكَ نَمُوتُ، [g]وَإِلَيْكَ النُّشُورُ[/g]', 1);
INSERT INTO adkar VALUES (2, 1, 'التسبيح', 'مائة مرة - رواه مسلم', '[n]من قالها حين يصبح وحين يمسي مائة مرة[/n][g]سُبْحَانَ اللَّهِ وَبِحَمْدِهِ[/g]', 0);
INSERT INTO adkar VALUES (3, 1, 'التحصين', 'ثلاث مرات - رواه أبو داود والترمذي', '[r]بِسْمِ اللَّهِ[/r] الَّذِي لَا يَضُرُّ مَعَ اسْمِهِ شَيْءٌ فِي الْأَرْضِ وَلَا فِي السَّمَاءِ [g]وَهُوَ السَّمِيعُ الْعَلِيمُ[/g]', 0);
INSERT INTO adkar VALUES (4, 2, 'دعاء المساء', 'مرة واحدة - رواه الترمذي', '[r]اللَّهُمَّ بِكَ أَمْسَيْنَا[/r]، وَبِكَ أَصْبَحْنَا، وَبِكَ نَحْيَا، وَبِكَ نَمُوتُ، [g]وَإِلَيْكَ الْمَصِيرُ[/g]', 0);
INSERT INTO adkar VALUES (5, 2, 'الاستعاذة', 'ثلاث مرات - رواه مسلم', '[r]أَعُوذُ بِكَلِمَاتِ اللَّهِ التَّامَّاتِ[/r] [x]مِنْ شَرِّ مَا خَلَقَ[/x]', 0);
INSERT INTO adkar VALUES (6, 3, 'عند النوم', 'رواه البخاري', '[r]بِاسْمِكَ اللَّهُمَّ[/r] [g]أَمُوتُ وَأَحْيَا[/g]', 1);
INSERT INTO adkar VALUES (7, 3, 'الوقاية', 'ثلاث مرات - رواه أبو داود والترمذي', '[n]يضع يده اليمنى تحت خده ثم يقول[/n][r]اللَّهُمَّ قِنِي عَذَابَكَ[/r] يَوْمَ تَبْعَثُ عِبَادَكَ', 0);

INSERT INTO tassabih VALUES (1, 'سُبْحَانَ اللَّهِ', 'SubhanAllah', 'Glory be to Allah', 33, 33);
INSERT INTO tassabih VALUES (2, 'الْحَمْدُ لِلَّهِ', 'Alhamdulillah', 'All praise is due to Allah', 33, 33);
INSERT INTO tassabih VALUES (3, 'اللَّهُ أَكْبَرُ', 'Allahu Akbar', 'Allah is the Greatest', 34, 34);
INSERT INTO tassabih VALUES (4, 'سُبْحَانَ اللَّهِ وَبِحَمْدِهِ', 'SubhanAllahi wa bihamdihi', 'Glory and praise be to Allah', 100, 100);

INSERT INTO chahada VALUES (1, 'العربية', 'أَشْهَدُ أَنْ لَا إِلَٰهَ إِلَّا اللَّهُ، وَأَشْهَدُ أَنَّ مُحَمَّدًا رَسُولُ اللَّهِ', 1);
INSERT INTO chahada VALUES (2, 'English', 'I bear witness that there is no god but Allah, and I bear witness that Muhammad is the Messenger of Allah.', 2);
INSERT INTO chahada VALUES (3, 'Français', 'J''atteste qu''il n''y a de divinité qu''Allah, et j''atteste que Muhammad est le Messager d''Allah.', 3);
INSERT INTO chahada VALUES (4, 'Español', 'Atestiguo que no hay más dios que Allah, y atestiguo que Muhammad es el Mensajero de Allah.', 4);

INSERT INTO lyrics VALUES (1, 'CHAHADA', '[n]Ash-hadu an la ilaha illa Allah[/n][r]أَشْهَدُ أَنْ لَا إِلَٰهَ إِلَّا اللَّهُ[/r]', 200, 3900);
INSERT INTO lyrics VALUES (2, 'CHAHADA', '[n]Wa ash-hadu anna Muhammadan rasulu Allah[/n][g]وَأَشْهَدُ أَنَّ مُحَمَّدًا رَسُولُ اللَّهِ[/g]', 4000, 7400);

INSERT INTO name VALUES (1, 'الرَّحْمَٰنُ', 'Ar-Rahman', 'The Most Gracious', 'The One whose mercy embraces all of creation.', 'ar_rahman.png', 'كثير الرحمة، وسعت رحمته كل شيء.', 0);
INSERT INTO name VALUES (2, 'الرَّحِيمُ', 'Ar-Rahim', 'The Most Merciful', 'The One whose mercy is lasting for the believers.', 'ar_rahim.png', 'ذو الرحمة الدائمة للمؤمنين في الدنيا والآخرة.', 0);
INSERT INTO name VALUES (3, 'الْمَلِكُ', 'Al-Malik', 'The King', 'The One who owns and rules all things.', 'al_malik.png', 'المالك لكل شيء، المتصرف في خلقه بأمره.', 0);
INSERT INTO name VALUES (4, 'الْقُدُّوسُ', 'Al-Quddus', 'The Most Holy', 'The One who is pure of every imperfection.', 'al_quddus.png', 'المنزه عن كل نقص وعيب.', 0);
INSERT INTO name VALUES (5, 'السَّلَامُ', 'As-Salam', 'The Source of Peace', 'The One free of every flaw, from whom peace comes.', 'as_salam.png', 'السالم من كل عيب، ومنه السلامة لعباده.', 1);
INSERT INTO name VALUES (6, 'الْمُؤْمِنُ', 'Al-Mu''min', 'The Giver of Security', 'The One who gives faith and safety to His servants.', 'al_mumin.png', 'المصدق لرسله، الذي يؤمن عباده من الظلم.', 0);

INSERT INTO lyrics VALUES (3, 'NAMES_OF_GOD', 'الرَّحْمَٰنُ', 0, 1500);
INSERT INTO lyrics VALUES (4, 'NAMES_OF_GOD', 'الرَّحِيمُ', 1500, 3000);
INSERT INTO lyrics VALUES (5, 'NAMES_OF_GOD', 'الْمَلِكُ', 3000, 4500);
INSERT INTO lyrics VALUES (6, 'NAMES_OF_GOD', 'الْقُدُّوسُ', 4500, 6000);
INSERT INTO lyrics VALUES (7, 'NAMES_OF_GOD', 'السَّلَامُ', 6000, 7500);
INSERT INTO lyrics VALUES (8, 'NAMES_OF_GOD', 'الْمُؤْمِنُ', 7500, 9000);

INSERT INTO sura VALUES (1, 'الفاتحة', '', '', 'Al-Fatiha', 'Meccan', 7, 5);
INSERT INTO sura VALUES (112, 'الإخلاص', 'بِسْمِ اللَّهِ الرَّحْمَٰنِ الرَّحِيمِ', 'Bismillahi r-rahmani r-rahim', 'Al-Ikhlas', 'Meccan', 4, 22);

INSERT INTO aya VALUES (1, 1, 'بِسْمِ اللَّهِ الرَّحْمَٰنِ الرَّحِيمِ', 'Bismillahi r-rahmani r-rahim');
INSERT INTO aya VALUES (2, 1, 'الْحَمْدُ لِلَّهِ رَبِّ الْعَالَمِينَ', 'Al-hamdu lillahi rabbi l-''alamin');
INSERT INTO aya VALUES (3, 1, 'الرَّحْمَٰنِ الرَّحِيمِ', 'Ar-rahmani r-rahim');
INSERT INTO aya VALUES (4, 1, 'مَالِكِ يَوْمِ الدِّينِ', 'Maliki yawmi d-din');
INSERT INTO aya VALUES (5, 1, 'إِيَّاكَ نَعْبُدُ وَإِيَّاكَ نَسْتَعِينُ', 'Iyyaka na''budu wa iyyaka nasta''in');
INSERT INTO aya VALUES (6, 1, 'اهْدِنَا الصِّرَاطَ الْمُسْتَقِيمَ', 'Ihdina s-sirata l-mustaqim');
INSERT INTO aya VALUES (7, 1, 'صِرَاطَ الَّذِينَ أَنْعَمْتَ عَلَيْهِمْ غَيْرِ الْمَغْضُوبِ عَلَيْهِمْ وَلَا الضَّالِّينَ', 'Sirata lladhina an''amta ''alayhim ghayri l-maghdubi ''alayhim wa la d-dallin');
INSERT INTO aya VALUES (8, 112, 'قُلْ هُوَ اللَّهُ أَحَدٌ', 'Qul huwa Allahu ahad');
INSERT INTO aya VALUES (9, 112, 'اللَّهُ الصَّمَدُ', 'Allahu s-samad');
INSERT INTO aya VALUES (10, 112, 'لَمْ يَلِدْ وَلَمْ يُولَدْ', 'Lam yalid wa lam yulad');
INSERT INTO aya VALUES (11, 112, 'وَلَمْ يَكُن لَّهُ كُفُوًا أَحَدٌ', 'Wa lam yakun lahu kufuwan ahad');

COMMIT;
