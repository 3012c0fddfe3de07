// DOCX print page: renders /document/current into #pages with the viewer's helper, then reports
// the first page's size (CSS px) and readiness on <html> for PrintJob's poll.
(function () {
  'use strict';
  var root = document.documentElement;

  window.renderDocx(document.getElementById('pages')).then(function (pages) {
    if (!pages.length) throw new Error('문서에 쪽이 없습니다.');
    return document.fonts.ready.then(function () {
      var sizes = pages.map(function (page) {
        var style = getComputedStyle(page);
        return [parseFloat(style.width) || page.offsetWidth, parseFloat(style.minHeight) || page.offsetHeight];
      });
      var mixed = sizes.some(function (size) {
        return Math.abs(size[0] - sizes[0][0]) > 0.5 || Math.abs(size[1] - sizes[0][1]) > 0.5;
      });
      root.dataset.width = sizes[0][0].toFixed(2);
      root.dataset.height = sizes[0][1].toFixed(2);
      if (mixed) root.dataset.mixedSizes = 'true';
      root.dataset.printReady = 'true';
    });
  }).catch(function (error) {
    root.dataset.printError = String(error && error.message || error);
    root.dataset.printReady = 'error';
  });
})();
