// DOCX viewer. Also loaded by the print page (/print/index.html), which has no viewer markup and
// only uses window.renderDocx.
(function () {
  'use strict';

  var TEXTS = {
    loading: {
      ko: '문서를 불러오는 중…', en: 'Loading document…', ja: '文書を読み込んでいます…',
      'zh-Hans': '正在加载文档…', es: 'Cargando documento…'
    },
    failed: {
      ko: '문서를 표시하지 못했습니다.', en: 'The document could not be displayed.',
      ja: '文書を表示できませんでした。', 'zh-Hans': '无法显示文档。', es: 'No se pudo mostrar el documento.'
    }
  };
  var meta = document.querySelector('meta[name="munseo-ui-language"]');
  var language = meta ? meta.content : 'ko';
  var statusKey = 'loading';

  function text(key) {
    return TEXTS[key][language] || TEXTS[key].ko;
  }

  // Fetches the opened file and renders it into container; resolves to the page sections.
  window.renderDocx = function (container) {
    return fetch('/document/current').then(function (response) {
      if (!response.ok) throw new Error('HTTP ' + response.status);
      return response.arrayBuffer();
    }).then(function (data) {
      return docx.renderAsync(data, container, null, {
        className: 'docx', inWrapper: true, breakPages: true, ignoreLastRenderedPageBreak: false
      });
    }).then(function () {
      return Array.prototype.slice.call(container.querySelectorAll('.docx-wrapper > section.docx'));
    });
  };

  window.setUiLanguage = function (code) {
    language = code;
    document.documentElement.lang = code;
    var status = document.getElementById('status');
    if (status && statusKey) status.textContent = text(statusKey);
  };

  function startViewer() {
    var container = document.getElementById('document');
    if (!container) return;
    var root = document.documentElement;
    var pages = [];
    var current = 0;
    var scrolledTo = -1;

    window.setUiLanguage(language);

    window.readerPosition = function () {
      return pages.length ? (current + 1) + ' / ' + pages.length : '';
    };

    window.turnDocumentPage = function (delta) {
      if (!pages.length) return '';
      current = Math.max(0, Math.min(pages.length - 1, current + delta));
      pages[current].scrollIntoView({ block: 'start' });
      scrolledTo = window.scrollY;
      return window.readerPosition();
    };

    // A scroll by the user moves the position to the page under the middle of the screen.
    window.addEventListener('scroll', function () {
      if (Math.abs(window.scrollY - scrolledTo) < 2) return;
      scrolledTo = -1;
      var middle = window.innerHeight / 2;
      for (var i = 0; i < pages.length; i++) {
        var box = pages[i].getBoundingClientRect();
        if (box.top <= middle && box.bottom > middle) current = i;
      }
    }, { passive: true });

    // Pages are scaled down to the screen width.
    function fit() {
      var wrapper = container.querySelector('.docx-wrapper');
      if (!wrapper || !pages.length) return;
      var width = parseFloat(getComputedStyle(pages[0]).width) + 16;
      wrapper.style.zoom = Math.min(1, document.documentElement.clientWidth / width);
    }
    window.addEventListener('resize', fit);

    window.renderDocx(container).then(function (sections) {
      if (!sections.length) throw new Error('no pages');
      pages = sections;
      fit();
      statusKey = null;
      document.getElementById('status').hidden = true;
      root.dataset.renderReady = 'true';
    }).catch(function (error) {
      console.error(error);
      statusKey = 'failed';
      window.setUiLanguage(language);
      root.dataset.renderReady = 'error';
    });
  }

  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', startViewer);
  else startViewer();
})();
