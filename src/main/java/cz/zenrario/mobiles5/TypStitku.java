/*
 * Twenty-eight TypStitku codes covering 0 to 27, each value used exactly once.
 */
package cz.zenrario.mobiles5;

interface TypStitku {
  /**
   * PPL is listed last but holds 0, so the values do not follow declaration order; the others run
   * 1 to 27 in order.
   */
  final int
      GLS              = 1,
      UPS              = 2,
      DPD              = 3,
      GEIS             = 4,
      CPOST            = 5,
      INTIME           = 6,
      ULOZENKA         = 7,
      MESSENGER        = 8,
      INTERNI          = 9,
      GEISPOINT        =10,
      MEEST            =11,
      ZASILKOVNA       =12,
      DHLPARCELSK      =13,
      DHLFREIGHTSK     =14,
      GW               =15,
      GEISCARGO        =16,
      TOPTRANS         =17,
      DACHSER          =18,
      SKPOST           =19,
      DHLFREIGHTCZ     =20,
      FOFR             =21,
      SPS              =22,
      RABEN            =23,
      KURYR123         =24,
      JAPO             =25,
      MALL             =26,
      DHLFREAPI        =27,
      PPL              =0;

}
