package app.notification

object MaskFormatter {
    /**
     * Empty input or no masks returns the input unchanged with false.
     */
    fun applyMask(string: String, masks: List<String>): Pair<String, Boolean> {
        if (string.isEmpty()) return Pair(string, false)
        if (masks.isEmpty()) return Pair(string, false)

        var isPhoneVisible = false
        // строку раскладываем на символы без пробелов
        var unmaskedString = string.toCharArray().toList().filter { !it.isWhitespace() }
        var mask: String? = null
        // проходимся по маскам с сортировкой. Маски должны проверяться от меньшего к большему.
        val sortedMask = masks.sortedBy { m -> m.count { it == '#' } }
        for (i in sortedMask) {
            // выбираем первую, в который сможет влезть строка
            if (unmaskedString.count() <= i.count { it == '#' } ) {
                mask = i
                break
            }
        }
        // строки нет ни одной маски под себя. ВОзвращаем её обратно
        var filledMask = mask ?: return Pair(string, false)

        // заполняем символами места '#' в масках
        unmaskedString.forEach {
            // Example: "12 34" with mask "(##) ##-#" gives "(12) 34-". The unused '#' is removed
            // below.
            filledMask = filledMask.replaceFirst(Regex("[#]"), it.toString())
            isPhoneVisible =  true
        }
        filledMask = filledMask.replace("#", "")
        return Pair(filledMask.trim(), isPhoneVisible)
    }

    class MaskLengthComparator : Comparator<String> {
        override fun compare(o1: String, o2: String): Int {
            return o1.length.compareTo(o2.length)
        }
    }
}
