/*
 * Holds the activity-type catalogue as ordered groups of "code|label" strings; label looks up the
 * display text for a code across all groups, and contains tests whether a code is present. Both
 * scan GROUPS in insertion order, so the first matching entry wins.
 */
package ru.pellenor.app;

import java.util.LinkedHashMap;
import java.util.Map;

final class SportTypes {
  /**
   * Code whose label, "Велосипед", is also what label returns for an unknown code.
   */
  static final String DEFAULT = "Ride";

  /**
   * LinkedHashMap keeps the groups in the order they are put below, which fixes the iteration
   * order of label and contains.
   */
  static final Map<String, String[]> GROUPS = new LinkedHashMap<>();

  static {
    GROUPS.put("ПЕШКОМ", new String[]{
        "Run|Бег",
        "TrailRun|Трейлраннинг",
        "Walk|Ходьба",
        "Hike|Поход",
        "Wheelchair|Коляска"});
    GROUPS.put("ВЕЛОСИПЕД", new String[]{
        "Ride|Велосипед",
        "MountainBikeRide|Горный велосипед",
        "GravelRide|Гревел",
        "EBikeRide|Электровелосипед",
        "EMountainBikeRide|Электро-MTB",
        "Handcycle|Хендбайк",
        "Velomobile|Веломобиль"});
    GROUPS.put("ВОДА", new String[]{
        "Swim|Плавание",
        "Canoeing|Каноэ",
        "Kayaking|Каяк",
        "Rowing|Гребля",
        "StandUpPaddling|Сапборд",
        "Surfing|Сёрфинг",
        "Kitesurf|Кайтсёрфинг",
        "Windsurf|Виндсёрфинг",
        "Sail|Парусный спорт"});
    GROUPS.put("ЗИМА", new String[]{
        "AlpineSki|Горные лыжи",
        "BackcountrySki|Ски-тур",
        "NordicSki|Беговые лыжи",
        "Snowboard|Сноуборд",
        "Snowshoe|Снегоступы",
        "IceSkate|Коньки"});
    GROUPS.put("ДРУГОЕ", new String[]{
        "Workout|Тренировка",
        "WeightTraining|Силовая тренировка",
        "Yoga|Йога",
        "Pilates|Пилатес",
        "Crossfit|Кроссфит",
        "HighIntensityIntervalTraining|Интервальная тренировка",
        "Dance|Танцы",
        "Elliptical|Эллипс",
        "StairStepper|Степпер",
        "RockClimbing|Скалолазание",
        "InlineSkate|Ролики",
        "RollerSki|Лыжероллеры",
        "Skateboard|Скейтборд",
        "Golf|Гольф",
        "Soccer|Футбол",
        "Basketball|Баскетбол",
        "Volleyball|Волейбол",
        "Badminton|Бадминтон",
        "Tennis|Теннис",
        "TableTennis|Настольный теннис",
        "Padel|Падел",
        "Pickleball|Пиклбол",
        "Squash|Сквош",
        "Racquetball|Ракетбол",
        "Cricket|Крикет",
        "PhysicalTherapy|Реабилитация"});
  }

  static String label(String code) {
    for (String[] items : GROUPS.values()) {
      for (String item : items) {
        // Limit 2 splits only at the first bar, and every entry has one, so pair[1] always exists.
        String[] pair = item.split("\\|", 2);
        // A null code never equals pair[0], so it ends at the fallback below.
        if (pair[0].equals(code)) return pair[1];
      }
    }
    // Same text as the label of DEFAULT, so unknown or null codes show as the default type.
    return "Велосипед";
  }

  static boolean contains(String code) {
    for (String[] items : GROUPS.values()) {
      for (String item : items) {
        // Matching on code plus the bar keeps "Ride" from matching "RideX|…"; a null code becomes
        // "null|", which no entry starts with.
        if (item.startsWith(code + "|")) return true;
      }
    }
    return false;
  }
}
