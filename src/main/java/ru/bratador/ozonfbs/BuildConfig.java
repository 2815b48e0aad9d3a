package ru.bratador.ozonfbs;

/**
 * Автоматически сгенерированный класс — не редактируйте руками.
 * Содержит константы сборки, созданные Gradle.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.bratador.ozonfbs";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "0.6.3";
}
