package app.drariro

object Constants {
    const val BASE_VALUE = 0
}
