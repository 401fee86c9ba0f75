/* Bookmarked questions list: a tap opens the bookmark (its id is data-id) in the test player. */
$(function () {
    $('.question_text').on('click', function () {
        JsInterface.loadBookMark(String($(this).attr('data-id')));
    });
});
