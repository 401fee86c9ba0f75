/* Question page of the test player: sends the user's answers to TestJsInterface
   (AssessmentQuestionsViewPagerAdapter.AssessmentJSHandler). In review (#solution_text shown)
   only the zoomers and the bookmark work. */
$(function () {
    var question = $('#question_text');
    var idx = String(question.attr('data-number'));
    var id = String(question.attr('data-id'));
    var type = question.attr('data-type');
    var review = $('#solution_text').length > 0;

    function send(answers) {
        TestJsInterface.updateUserSelectedOptions(idx, id, type, JSON.stringify(answers));
    }

    function changed() {
        TestJsInterface.updateUserAnswerFlag('true');
        $('.match-ok-button').prop('disabled', false);
    }

    function typedAnswer() {
        return $.trim($('#option_text').find('textarea, input[type=text]').val() || '');
    }

    $('body').on('click', 'img:not(#bookmark)', function () {
        TestJsInterface.openImageZoomer($(this).attr('src'));
    });
    $('body').on('click', 'table', function () {
        TestJsInterface.openTableZoomer(this.outerHTML);
    });
    $('#bookmark').on('click', function () {
        if ($(this).hasClass('bookmarked')) {
            TestJsInterface.deleteBookMarkedQuestion(idx);
            $(this).removeClass('bookmarked').addClass('bookmark');
        } else {
            TestJsInterface.bookMarkQuestion(idx);
            $(this).removeClass('bookmark').addClass('bookmarked');
        }
    });

    if (review) {
        return;
    }

    if (type === 'objective' || type === 'multichoice') {
        $('#option_text .option[data-id]').on('click', function () {
            if (type === 'objective') {
                $('#option_text .option').not(this).removeClass('checked').find('.option-count').removeClass('bg-green');
                $(this).addClass('checked');
            } else {
                $(this).toggleClass('checked');
            }
            $(this).find('.option-count').toggleClass('bg-green', $(this).hasClass('checked'));
            send($('#option_text .option.checked').map(function () {
                return String($(this).attr('data-id'));
            }).get());
        });
    }

    $('#option_text select').on('change', changed);
    $('#option_text').find('textarea, input[type=text]').on('input', changed);

    $('.match-ok-button').on('click', function () {
        $(this).prop('disabled', true);
        if (type === 'match') {
            var chosen = $('#option_text select').filter(function () {
                return ($(this).val() || []).length > 0;
            });
            send(chosen.length === 0 ? [] : $('#option_text .option[data-id]').map(function () {
                var values = $(this).find('select').val() || [];
                return String($(this).attr('data-id')) + (values.length ? values.join('') : 'null');
            }).get());
        } else {
            var text = typedAnswer();
            send(text ? [text] : []);
        }
    });

    $('.upload-button').on('click', function () {
        var text = typedAnswer();
        TestJsInterface.uploadSubjectiveQuizAnswerFile(idx, id, type, text ? JSON.stringify([text]) : '');
    });
    $('.remove-button').on('click', function () {
        TestJsInterface.removeSubjectiveQuizAnswerFile(id);
    });
});
