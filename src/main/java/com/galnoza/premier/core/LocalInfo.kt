/*
 * Builds one Korean sentence that answers a time, date or battery question from a snapshot of
 * phone state. When a needed value is missing it returns a prompt to ask again.
 */
package com.galnoza.premier.core

fun localInfoText(query: LocalInfoQuery, snapshot: LocalInfoSnapshot): String =
    when (query) {
        // Hours are shown on a 12-hour clock, with noon and midnight shown as 12. Hour 0 gives 오전
        // 12시 and hour 13 gives 오후 1시. Minutes are not zero-padded.
        LocalInfoQuery.TIME -> snapshot.dateTime?.let { dateTime ->
            "휴대폰 시간은 ${if (dateTime.hour < 12) "오전" else "오후"} ${(dateTime.hour % 12).let { if (it == 0) 12 else it }}시 ${dateTime.minute}분이에요."
        } ?: "휴대폰 시간을 확인하지 못했어요. 잠시 뒤 다시 물어봐 주세요."

        LocalInfoQuery.DATE -> snapshot.dateTime?.let { dateTime ->
            val day = listOf("월", "화", "수", "목", "금", "토", "일")[dateTime.dayOfWeek.value - 1]
            "휴대폰 날짜는 ${dateTime.year}년 ${dateTime.monthValue}월 ${dateTime.dayOfMonth}일 ${day}요일이에요."
        } ?: "휴대폰 날짜를 확인하지 못했어요. 잠시 뒤 다시 물어봐 주세요."

        LocalInfoQuery.BATTERY -> {
            val battery = snapshot.battery
            // A percent outside 0..100 is handled the same as a missing reading.
            val percent = battery?.percent?.takeIf { it in 0..100 }
            if (percent == null) {
                "배터리 잔량을 확인하지 못했어요. 잠시 뒤 다시 물어봐 주세요."
            } else when (battery!!.charge) {
                ChargeState.CHARGING -> "배터리는 ${percent}퍼센트이고, 충전 중이에요."
                ChargeState.NOT_CHARGING -> "배터리는 ${percent}퍼센트이고, 충전 중이 아니에요."
                // FULL is reported as complete only at exactly 100 percent. Otherwise it gets the
                // same text as UNKNOWN.
                ChargeState.FULL -> if (percent == 100) "배터리는 100퍼센트이고, 충전이 완료됐어요." else "배터리는 ${percent}퍼센트예요. 충전 상태는 확인하지 못했어요."
                ChargeState.UNKNOWN -> "배터리는 ${percent}퍼센트예요. 충전 상태는 확인하지 못했어요."
            }
        }
    }
