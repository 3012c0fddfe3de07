// HWP/HWPX viewer: draws every page of /document/current with rhwp, one SVG per page, and keeps
// the position in #counter ("N / M") for the app's page bar.
import init, { HwpDocument } from './rhwp.js';
import { installTextMeasure, loadSourceFonts } from './source-fonts.js';
import { applyReflowEdits } from './reflow-edits.js';
import { uniqueSvgIds } from '/print/svg-ids.js';
import { applyTextStyles } from '/print/text-styles.js';

const TEXTS = {
  loading: {
    ko: '문서를 불러오는 중…', en: 'Loading document…', ja: '文書を読み込んでいます…',
    'zh-Hans': '正在加载文档…', es: 'Cargando documento…'
  },
  failed: {
    ko: '문서를 표시하지 못했습니다.', en: 'The document could not be displayed.',
    ja: '文書を表示できませんでした。', 'zh-Hans': '无法显示文档。', es: 'No se pudo mostrar el documento.'
  }
};
const status = document.getElementById('status');
const counter = document.getElementById('counter');
const container = document.getElementById('pages');
let language = document.querySelector('meta[name="munseo-ui-language"]')?.content || 'ko';
let statusKey = 'loading';
let pages = [];
let current = 0;
let scrolledTo = -1;

window.setUiLanguage = code => {
  language = code;
  document.documentElement.lang = code;
  if (statusKey) status.textContent = TEXTS[statusKey][language] || TEXTS[statusKey].ko;
};

function showPosition() {
  counter.textContent = pages.length ? `${current + 1} / ${pages.length}` : '';
}

window.turnDocumentPage = delta => {
  if (!pages.length) return;
  current = Math.max(0, Math.min(pages.length - 1, current + delta));
  pages[current].scrollIntoView({ block: 'start' });
  scrolledTo = window.scrollY;
  showPosition();
};

// A scroll by the user moves the position to the page under the middle of the screen.
window.addEventListener('scroll', () => {
  if (Math.abs(window.scrollY - scrolledTo) < 2) return;
  scrolledTo = -1;
  const middle = window.innerHeight / 2;
  pages.forEach((page, index) => {
    const box = page.getBoundingClientRect();
    if (box.top <= middle && box.bottom > middle) current = index;
  });
  showPosition();
}, { passive: true });

async function open() {
  installTextMeasure();
  await loadSourceFonts();
  await init();
  const response = await fetch('/document/current');
  if (!response.ok) throw new Error(`HTTP ${response.status}`);
  const doc = new HwpDocument(new Uint8Array(await response.arrayBuffer()));
  const edits = await fetch('/document/reflow.json').then(r => (r.ok ? r.json() : [])).catch(() => []);
  await applyReflowEdits(doc, edits);

  const count = doc.pageCount();
  if (!count) throw new Error('no pages');
  for (let i = 0; i < count; i++) {
    const info = JSON.parse(doc.getPageInfo(i));
    const page = document.createElement('section');
    page.className = 'page';
    page.style.maxWidth = `${info.width}px`;
    page.style.aspectRatio = `${info.width} / ${info.height}`;
    container.append(page);
    pages.push(page);
  }
  statusKey = null;
  status.hidden = true;
  showPosition();
  // Pages are drawn one by one so the first ones show while the rest are laid out.
  for (let i = 0; i < count; i++) {
    pages[i].innerHTML = uniqueSvgIds(doc.renderPageSvg(i), `page-${i}-`);
    applyTextStyles(pages[i]);
    await new Promise(resolve => setTimeout(resolve));
  }
}

window.setUiLanguage(language);
open().catch(error => {
  console.error(error);
  statusKey = 'failed';
  status.hidden = false;
  window.setUiLanguage(language);
});
