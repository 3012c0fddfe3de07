// Last script of the layout pages LayoutHtmlWriter writes (sheets and slides). <html> already
// carries data-width/height; this fits the marked cell texts, waits for the fonts and reports
// readiness for PrintJob's poll. The page's CSP lets it touch the DOM only.
(function () {
  'use strict';
  var root = document.documentElement;
  var measure = document.createElement('canvas').getContext('2d');

  // Width of the laid-out text (its longest line) against the width the span has.
  function shrinkToFit(span) {
    var range = document.createRange();
    range.selectNodeContents(span);
    var textWidth = range.getBoundingClientRect().width;
    // Rectangles include any zoom of the page; clientWidth and the paddings do not.
    var style = getComputedStyle(span);
    var scale = span.offsetWidth ? span.getBoundingClientRect().width / span.offsetWidth : 1;
    var boxWidth = (span.clientWidth - parseFloat(style.paddingLeft) - parseFloat(style.paddingRight)) * scale;
    if (textWidth > boxWidth && boxWidth > 0) {
      var size = parseFloat(style.fontSize);
      span.style.fontSize = (size * boxWidth / textWidth) + 'px';
    }
  }

  // An indent level is three spaces of the cell's default font, on the side the text keeps to.
  function indent(span) {
    var level = parseFloat(span.dataset.indent);
    if (!(level > 0)) return;
    measure.font = span.dataset.indentFont || '16px sans-serif';
    var width = level * measure.measureText('   ').width;
    if (span.style.textAlign === 'right') span.style.paddingRight = width + 'px';
    else span.style.paddingLeft = width + 'px';
  }

  try {
    Array.prototype.forEach.call(document.querySelectorAll('span[data-indent]'), indent);
    Array.prototype.forEach.call(document.querySelectorAll('span[data-shrink-to-fit="true"]'), shrinkToFit);
    // data-text-overflow spans were sized by the writer and need nothing here.
  } catch (error) {
    root.dataset.printError = String(error && error.message || error);
    root.dataset.printReady = 'error';
    return;
  }
  document.fonts.ready.then(function () {
    root.dataset.printReady = 'true';
  }, function (error) {
    root.dataset.printError = String(error && error.message || error);
    root.dataset.printReady = 'error';
  });
})();
